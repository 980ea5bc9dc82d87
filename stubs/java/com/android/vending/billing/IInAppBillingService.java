/*
 * Stand-in for Google Play's in-app billing service interface, which no registry serves.
 * EUETabview only declares a field of this type; purchases go through the billing library.
 */
package com.android.vending.billing;

public interface IInAppBillingService {
}
