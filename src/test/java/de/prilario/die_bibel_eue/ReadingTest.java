/*
 * Tests the reading plan tab, the reading screen and purchases on a machine with no store.
 * Purchases are handed to onPurchasesUpdated by hand. Licences are kept in GlobalClass as strings:
 * a plain SKU grants it, and a dated entry "sku#start~end" records its period. getExpiryDate
 * returns those dated entries wrapped in commas. The calendar tests read createCalendar's
 * arguments to check the plan, the expiry text and whether the plan is offered.
 */
package de.prilario.die_bibel_eue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The reading plan, the reading screen and purchases, with no store on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/**
	 * Today shifted by amount in the given field, in the yyyy-MM-dd form of licence entries. For
	 * example, day(Calendar.DATE, 10) is ten days ahead.
	 */
	static String day(int field, int amount) {
		Calendar day = Calendar.getInstance();
		day.add(field, amount);
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	static List<Object> calendar(EUEReadingController reading) throws Exception {
		((EUEReadingController.JavaScriptInterface) AppHost.bridge(reading.w)).calendarStart();
		List<Object> call = AppHost.call(reading.w);
		assertEquals("createCalendar", call.get(0));
		return call;
	}

	/** A purchase as Google Play reports it: made by code among the tests alone. */
	static Purchase paid(String sku) throws Exception {
		// purchaseState 1 together with acknowledged true is what onPurchasesUpdated is given as a
		// paid purchase.
		return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":1,\"acknowledged\":true,\"purchaseTime\":"
				+ System.currentTimeMillis() + "}", "signature");
	}

	@Test
	public void withoutSubscriptionThePlanIsOffered() throws Exception {
		EUETabview tabs = AppHost.start(null);
		EUEReadingController reading = AppHost.tab(tabs, "reading");
		// With no licence the plan and expiry are empty and the fourth argument is true. In the
		// trial tests that follow, it is false.
		assertEquals(Arrays.asList("createCalendar", "", "", true, "null", false), calendar(reading));
		((EUEReadingController.JavaScriptInterface) AppHost.bridge(reading.w)).goSettings();
		// goSettings sends the user to the app's store page.
		assertEquals("market://details?id=de.prilario.die_bibel_eue", shadowOf(tabs).getNextStartedActivity().getDataString());
	}

	@Test
	public void trialIsStartedRegisteredAndShowsThePlan() throws Exception {
		try (StubServer server = new StubServer("[]")) {
			EUEReadingController reading = AppHost.tab(AppHost.start(server.url), "reading");
			((EUEReadingController.JavaScriptInterface) AppHost.bridge(reading.w)).doTest("testabobtft");
			assertTrue(AppHost.app().isLicensed("testabobtft"));
			assertTrue(server.requests().contains("do_buy=1"));
			assertEquals("file:///android_asset/startCalendar.html", AppHost.lastUrl(reading.w));
			List<Object> plan = calendar(reading);
			assertEquals(14, new JSONObject((String) plan.get(1)).getJSONArray("readings").length());
			// The trial's dated entry ends ten days from today, followed by the closing comma.
			assertTrue((String) plan.get(2), ((String) plan.get(2)).endsWith("~" + day(Calendar.DATE, 10) + ","));
			assertEquals(false, plan.get(3));
		}
	}

	@Test
	public void expiredTrialIsOfferedAgainWithoutTrial() throws Exception {
		EUEReadingController reading = AppHost.tab(AppHost.start(null), "reading");
		GlobalClass gs = AppHost.app();
		gs.addLicense("testabobtft");
		// A trial dated from 40 to 30 days ago counts as used, so doTest refuses with a toast.
		gs.addLicense("testabobtft#" + day(Calendar.DATE, -40) + "~" + day(Calendar.DATE, -30));
		List<Object> plan = calendar(reading);
		assertEquals("," + "testabobtft#" + day(Calendar.DATE, -40) + "~" + day(Calendar.DATE, -30) + ",", plan.get(2));
		assertEquals(false, plan.get(3));
		((EUEReadingController.JavaScriptInterface) AppHost.bridge(reading.w)).doTest("testabobtft");
		assertEquals("Das Testabo wurde schon einmal in Anspruch genommen.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void licenceRules() {
		GlobalClass gs = AppHost.app();
		gs.addLicense("pro");
		gs.addLicense("testabobtft");
		gs.addLicense("testabobtft#2026-12-01~2026-12-11");
		assertTrue(gs.isLicensed("pro"));
		assertTrue(gs.isLicensed("testabobtft"));
		// Licences match the whole SKU only: "testabobtft" does not grant "abobtft".
		assertFalse(gs.isLicensed("abobtft"));
		assertEquals(",testabobtft#2026-12-01~2026-12-11,", gs.getExpiryDate("testabobtft"));
		assertEquals("", gs.getExpiryDate("abobtft"));
		// Removing a SKU drops its plain entry and its dated entry but leaves other licences in
		// place.
		gs.removeLicense("testabobtft");
		assertFalse(gs.isLicensed("testabobtft"));
		assertEquals("", gs.getExpiryDate("testabobtft"));
		assertTrue(gs.isLicensed("pro"));
	}

	@Test
	public void readingShowsItsPassagesAndSharingNeedsPro() throws Exception {
		EUETabview tabs = AppHost.start(null);
		EUEReadingController reading = AppHost.tab(tabs, "reading");
		((EUEReadingController.JavaScriptInterface) AppHost.bridge(reading.w)).openReading("Johannes 3,16-18");
		Intent opened = shadowOf(tabs).getNextStartedActivityForResult().intent;
		// made anew, e.g. on rotation, the screen still shows its passages
		EUEReadingViewController screen = Robolectric.buildActivity(EUEReadingViewController.class, opened).setup().recreate().get();
		assertEquals("Johannes 3,16-18", ((Toolbar) screen.findViewById(R.id.my_toolbar)).getTitle().toString());
		EUEReadingViewController.JavaScriptInterface page = AppHost.bridge(screen.w);
		page.readingStart();
		List<Object> shown = AppHost.call(screen.w);
		assertEquals("setReading", shown.get(0));
		JSONObject part = new JSONObject((String) shown.get(1)).getJSONArray("parts").getJSONObject(0);
		assertEquals("16-18", part.getString("startVerse") + "-" + part.getString("endVerse"));
		page.shareText("Denn Gott hat die Welt so sehr geliebt");
		assertEquals("javascript:noProVersion();", AppHost.lastUrl(screen.w));
	}

	@Test
	public void purchaseWithNoStoreTellsSoAndClosesTheOverlay() throws Exception {
		EUETabview tabs = AppHost.start(null);
		EUEReadingController reading = AppHost.tab(tabs, "reading");
		((EUEReadingController.JavaScriptInterface) AppHost.bridge(reading.w)).doBuy("abobtft");
		// With no store, doBuy closes the overlay, shows billingStatusMessage in an alert and adds
		// no licence.
		assertEquals(View.INVISIBLE, AppHost.overlay(tabs, null).getVisibility());
		assertEquals(tabs.billingStatusMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(AppHost.app().isLicensed("abobtft"));
	}

	@Test
	public void comingBackOnTheCloudTabAfterAPurchaseTry() throws Exception {
		// The controller is kept so the test can drive the activity through stop and resume.
		ActivityController<EUETabview> app = Robolectric.buildActivity(EUETabview.class, AppHost.next(AppHost.splash(null))).setup();
		EUEReadingController reading = AppHost.tab(app.get(), "reading");
		((EUEReadingController.JavaScriptInterface) AppHost.bridge(reading.w)).doBuy("abobtft");
		AppHost.overlay(app.get(), null);
		AppHost.tab(app.get(), "cloud");
		// Stopping and resuming on the cloud tab after a failed purchase leaves the overlay
		// closed.
		app.pause().stop().restart().resume();
		assertEquals(View.INVISIBLE, AppHost.overlay(app.get(), null).getVisibility());
	}

	@Test
	public void paidPurchasesAddTheirLicences() throws Exception {
		try (StubServer server = new StubServer("[]")) {
			EUETabview tabs = AppHost.start(server.url);
			EUECloudController cloud = AppHost.tab(tabs, "cloud");
			BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
			// A paid "pro" adds the licence, and the cloud tab then fetches the server's cloud
			// page.
			tabs.onPurchasesUpdated(ok, Arrays.asList(paid("pro")));
			assertTrue(AppHost.app().isLicensed("pro"));
			assertTrue(AppHost.data(cloud.webView).contains("Cloud"));

			tabs.onPurchasesUpdated(ok, Arrays.asList(paid("abobtft")));
			assertTrue(AppHost.app().isLicensed("abobtft"));
			// A paid subscription is dated from today to twelve months ahead and is reported to
			// the server with do_buy.
			assertEquals("," + "abobtft#" + day(Calendar.DATE, 0) + "~" + day(Calendar.MONTH, 12) + ",", AppHost.app().getExpiryDate("abobtft"));
			assertTrue(server.requests().contains("do_buy=1"));
		}
	}
}
