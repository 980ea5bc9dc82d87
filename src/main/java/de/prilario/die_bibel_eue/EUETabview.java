/*
 * Hosts the app's four tabs (Bible, bookmarks, cloud, reading plan) and owns the Play Billing
 * client that unlocks the in-app product "pro" and the subscription "abobtft". onCreate connects
 * the billing client. When setup finishes, it queries product details for both types and caches
 * them in two LiveData maps. For licenses already held, it re-checks the owned purchases. doBuy
 * sets isBuying and calls queryPurchases, which passes the owned purchases to processPurchases.
 * That method grants or revokes licenses in the shared GlobalClass, then either launches the
 * billing flow or tells the requesting tab the sale is done. Purchase results arrive in
 * onPurchasesUpdated, and subscriptions are also registered with a server through an encrypted
 * identifier token.
 */
package de.prilario.die_bibel_eue;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements PurchasesUpdatedListener so the billing client built in onCreate delivers purchase
 * results here. Implements DeleteBookmarkListener so the bookmarks tab can have highlights removed
 * in the Bible tab through this activity.
 */
public class EUETabview extends androidx.fragment.app.FragmentActivity implements
		PurchasesUpdatedListener, EUEBookmarkController.DeleteBookmarkListener  
{	
    private static final String TAG = "BillingLifecycle";
    /**
     * The single in-app product id queried once billing setup finishes; its size is the expected
     * count checked against the returned details.
     */
    private static final List<String> LIST_OF_SKUS = Collections.unmodifiableList(new ArrayList<String>() {{
        add("pro");
    }});
    /**
     * Subscription ids, queried in a separate request with SkuType.SUBS because in-app and
     * subscription details cannot share one query.
     */
    private static final List<String> LIST_OF_SUBS = Collections.unmodifiableList(new ArrayList<String>() {{
        add("abobtft");
    }});
    /**
     * Context alias used by reloadAll, getIdentifierToken, the speech handling and
     * doRegisterSubscrption.
     */
    Context c=this;
	/**
	 * Application object that stores licenses, the progress bar state and the device and app
	 * identifiers; several callbacks fetch it again from getApplication before use.
	 */
	public GlobalClass gs;
	IInAppBillingService mService;
	Bundle skuDetails;
	String proVersionPrice;
	EUEBibleController caller;
	SQLiteAdapter sqlad;
	private BillingClient billingClient;
	/**
	 * Raw in-app details list from the last successful query; the purchase flow looks products up
	 * in skusWithSkuDetails instead.
	 */
	public List<SkuDetails> skuDetailsList;
	/**
	 * Bound to the main looper so the runnable posted by jumpOut changes tabs on the UI thread,
	 * whatever thread calls it.
	 */
	Handler thisHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guards doBuy against starting a second purchase while one is running; cleared when the flow
	 * launches, when the product is already owned, and on success, cancel or error.
	 */
	boolean isBuying;
	boolean isFirstImage;
	Map<String, String> htmlMap = new HashMap<String, String>();
	SharedPreferences appSettings;
	/**
	 * Cleared in onActivityResult when the activities started with request codes 1 and 2 return.
	 */
	public boolean modalIsOpen=false;
	WebView w2;
	private FragmentTabHost mTabHost;
    /**
     * Request code for the speech recognizer; kept distinct from codes 1 and 2 so onActivityResult
     * can tell the results apart.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
	
    /**
     * Maps product id to details for in-app products. It is filled from the billing callback with
     * postValue, which is safe off the main thread. processPurchases reads it with getValue when
     * it launches a purchase.
     */
    public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails;
    /**
     * Same map for subscriptions; it is posted only when the subscription query returns OK.
     */
    public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetailsSubs;
    /**
     * Set by processPurchases when the requested product is already owned, so the buy branch
     * reports completion instead of launching a new purchase; doBuy resets it before each attempt.
     */
    boolean doNotCall;
    /**
     * Empty unless the in-app details query failed; while it is non-empty, doBuy shows it instead
     * of starting a purchase.
     */
    String billingStatusMessage="";
    {
        skusWithSkuDetails = new MutableLiveData<>();
        skusWithSkuDetailsSubs = new MutableLiveData<>();
        doNotCall=false;
    }

	
	@Override 
	protected void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle); 
        gs = ((GlobalClass)this.getApplication());
        setContentView(R.layout.tabview);
		appSettings = PreferenceManager.getDefaultSharedPreferences(this);
		
        // setListener(this) routes every purchase result to onPurchasesUpdated; the Billing
        // Library builder requires enablePendingPurchases.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous. Both detail queries start only inside
        // onBillingSetupFinished, while the tabs below are created without waiting for billing.
        billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				//Nicht implementiert
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// The setup code is only logged; the queries run even if setup failed, and their
				// own response codes decide what happens.
				Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " +
						billingResult.getDebugMessage());
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(LIST_OF_SKUS).setType(BillingClient.SkuType.INAPP);
				billingClient.querySkuDetailsAsync(params.build(),
						new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                               List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (billingResult == null) {
                                    Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
                                    return;
                                }
                                int responseCode = billingResult.getResponseCode();
                                String debugMessage = billingResult.getDebugMessage();
                                // Each failure code leaves a German message in
                                // billingStatusMessage, which doBuy later shows as a dialog.
                                switch (responseCode) {
                                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
	                                    billingStatusMessage="Keine Verbindung zu Google Play.";
                                        break;
                                    case BillingClient.BillingResponseCode.OK:
                                        Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                        // Equals 1 here, the size of LIST_OF_SKUS.
                                        int expectedQuantity = LIST_OF_SKUS.size();
                                        if (skuDetailsList == null) {
                                            // Posting an empty map rather than leaving the value
                                            // unset gives processPurchases a map to iterate.
                                            skusWithSkuDetails.postValue(Collections.<String, SkuDetails>emptyMap());
                                            Log.e(TAG, "onSkuDetailsResponse: " +
                                                    "Expected " + expectedQuantity + ", Found null SkuDetails. " +
                                                    "Check to see if the SKUs you requested are correctly published " +
                                                    "in the Google Play Console.");
                                        } else {
                                            // Qualified with EUETabview.this because the callback
                                            // parameter of the same name shadows the field.
                                            EUETabview.this.skuDetailsList = skuDetailsList;
	                                        // Keyed by product id so processPurchases can match
	                                        // details against the requested product name.
	                                        Map<String, SkuDetails> newSkusDetailList = new HashMap<String, SkuDetails>();
                                            for (SkuDetails details : skuDetailsList) {
                                                String sku = details.getSku();
                                                newSkusDetailList.put(sku, details);
                                            }
                                            skusWithSkuDetails.postValue(newSkusDetailList);

	                                        // Example: if "pro" is not published, the map has 0
	                                        // entries, which differs from the expected 1, so an
	                                        // error is logged; billingStatusMessage is left
	                                        // unchanged.
	                                        int totalItems = newSkusDetailList.size();
                                            if(totalItems==expectedQuantity) {
	                                            Log.i(TAG, "onSkuDetailsResponse: Found " + totalItems +
			                                            " SkuDetails");
                                            } else {
	                                            Log.e(TAG, "onSkuDetailsResponse: " +
			                                            "Expected " + expectedQuantity + ", Found " + totalItems +
			                                            " SkuDetails. Check to see if the SKUs you requested are correctly published " +
			                                            "in the Google Play Console.");
                                            }
                                            // The license is only re-verified when it is already
                                            // held. With buy=false, processPurchases can drop a
                                            // license whose purchase is gone, without starting a
                                            // purchase.
                                            if (gs.isLicensed("pro")) {
                                                queryPurchases(false, "pro");
                                            }
                                        }
                                        break;
                                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                    case BillingClient.BillingResponseCode.ERROR:
                                        Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
	                                    billingStatusMessage="Es ist ein Fehler aufgetreten:"+ debugMessage;
                                        break;
                                    // A cancel leaves billingStatusMessage empty, so later
                                    // purchase attempts are not blocked.
                                    case BillingClient.BillingResponseCode.USER_CANCELED:
                                        Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                        break;
                                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
	                                    billingStatusMessage="Der Kauf ist momentan nicht m\u00f6glich";
	                                    break;
                                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
	                                    billingStatusMessage="Der Kauf ist momentan nicht m\u00f6glich";
	                                    break;
                                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                                    // The remaining codes are only logged and leave
                                    // billingStatusMessage as it was.
                                    default:
                                        Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                }
                            }
                        }
				);

                //Subscriptions!
                //---------------
                SkuDetailsParams.Builder params2 = SkuDetailsParams.newBuilder();
                params2.setSkusList(LIST_OF_SUBS).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params2.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                               List<SkuDetails> skuDetailsList) {
	                            // Process the result.
	                            if (billingResult == null) {
		                            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
		                            return;
	                            }
	                            // Unlike the in-app branch, the map is built from any non-null
	                            // list before the response code is checked; only the posting
	                            // depends on OK.
	                            Map<String, SkuDetails> newSkusDetailList = new HashMap<String, SkuDetails>();
	                            if(skuDetailsList!=null) {
		                            for (SkuDetails details : skuDetailsList) {
			                            String sku = details.getSku();
			                            newSkusDetailList.put(sku, details);
			                            // The subscription price is handed to GlobalClass for
			                            // display. The held license is re-verified with buy=false,
			                            // as for "pro".
			                            if(details.getSku().equals("abobtft")) {
				                            gs.setBtftPrice(details.getPrice());
				                            //Set licenses
				                            if (gs.isLicensed("abobtft")) {
					                            queryPurchases(false, "abobtft");
				                            }
			                            }
		                            }

		                            int responseCode = billingResult.getResponseCode();
		                            String debugMessage = billingResult.getDebugMessage();
		                            // On any other code, skusWithSkuDetailsSubs keeps its previous
		                            // value, which is null until a first success.
		                            if (responseCode == BillingClient.BillingResponseCode.OK) {
			                            skusWithSkuDetailsSubs.postValue(newSkusDetailList);
		                            }
	                            }
                            }
                        }
                );
			}
		});
		
        // Locate the tab widget
        mTabHost = findViewById(android.R.id.tabhost);
        // setup must run before addTab. The tags "bibel", "bookmarks", "cloud" and "reading" are
        // what later findFragmentByTag calls use to reach each fragment.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mTabHost.addTab(mTabHost.newTabSpec("bibel").setIndicator(createTabIndicator(LayoutInflater.from(this), mTabHost, "Bibel", R.mipmap.book)),
                EUEBibleController.class, null);  
        mTabHost.addTab(mTabHost.newTabSpec("bookmarks").setIndicator(createTabIndicator(LayoutInflater.from(this), mTabHost, "Merkliste", R.mipmap.bookmark)),
                EUEBookmarkController.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("cloud").setIndicator(createTabIndicator(LayoutInflater.from(this), mTabHost, "Cloud", R.mipmap.cloud)),
                EUECloudController.class, null); 
        mTabHost.addTab(mTabHost.newTabSpec("reading").setIndicator(createTabIndicator(LayoutInflater.from(this), mTabHost, "Leseplan", R.mipmap.calendar)),
                EUEReadingController.class, null); 
        // Opens on the Bible tab.
        mTabHost.setCurrentTab(0);
    }

	/**
	 * Switches to the Bible tab, then looks up that fragment by its tag and hands it the reference
	 * to open.
	 */
	public void jumpOut(final String reference) {
        thisHandler.post(new Runnable() {
            @Override
            public void run() {
            	mTabHost.setCurrentTab(0);
            	((EUEBibleController)getSupportFragmentManager().findFragmentByTag("bibel")).jumpIn(reference);
            }
        });
	}
	
    //Check for compatibility and query for existing subscriptions
    public void queryPurchases(final boolean buy, final String pro){
        // Only logs when the client is not ready; the query below still runs.
        if(!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP "+pro);
        Purchase.PurchasesResult result = null;
        // Ids beginning with "abobtft" are looked up among subscriptions; anything else, such as
        // "pro", among in-app purchases.
        if(pro.startsWith("abobtft")) {
	        result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        } else {
	        result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        }
        // A null result and a null list both reach processPurchases as null. That path finds no
        // purchase, so the license may be revoked.
        if (result == null) {
            Log.i(TAG, "queryPurchases: null purchase result");
            processPurchases(null, buy, pro);
        } else {
            if (result.getPurchasesList() == null) {
                Log.i(TAG, "queryPurchases: null purchase list");
                processPurchases(null, buy, pro);
            } else {
                processPurchases(result.getPurchasesList(), buy, pro);
            }
        }
    }

    /**
     * Reconciles owned purchases with the licenses in gs, then, if buy is true, either launches
     * the billing flow or reports completion. A purchase matches only when its first product id
     * equals proVersion and its state is PURCHASED, so pending purchases count as not owned.
     */
    public void processPurchases(List<Purchase> purchases, boolean buy, String proVersion) {
        boolean proFound = false;
        if (purchases != null) {
            Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
            for (Purchase purchase : purchases) {
                Log.d(TAG, "purchase: " + purchase.getSkus().get(0));
                if (purchase.getSkus().get(0).equals(proVersion) &&
                        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        // Play requires purchases to be acknowledged; one found still
                        // unacknowledged is acknowledged here before the license is granted.
                        acknowledgePurchase(purchase.getPurchaseToken());
                    }
                    // Marks the product as owned, so the buy branch below calls salesDone instead
                    // of opening the purchase UI again.
                    doNotCall=true;
                    Log.d("Bible App", "*****Product already owned");
	                // The license is added only once. For "pro" with no stored purchase intention,
	                // the extra license "account_registered" is also granted.
	                if (!gs.isLicensed(proVersion)) {
                        String licenseName=proVersion;
                        gs.addLicense(licenseName);
                        if(proVersion.equals("pro") && !appSettings.getBoolean("intention2Buy", false)) {
                            gs.addLicense("account_registered");
                            SharedPreferences.Editor editor = appSettings.edit();
                            editor.putBoolean("intention2Buy", false);
                            editor.commit();
                        }
		                // Subscriptions are also registered with the server. days is 0, so
		                // doRegisterSubscrption computes a twelve-month end date.
		                if(proVersion.startsWith("abo")) {
			                doRegisterSubscrption(purchase.getSkus().get(0), 0, 12, purchase.getPurchaseTime());
		                }
	                }
                    proFound = true;
                }
            }
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // Revokes a license that no owned purchase backs, unless gs marks it as external. Example:
        // a refunded "pro" gives proFound false, isLicensed true and no external license, so "pro"
        // is removed.
        if (!proFound && gs.isLicensed(proVersion) && !gs.hasExternalLicense(proVersion)) {
            gs.removeLicense(proVersion);
            Log.d(TAG, "remove License:" + proVersion);
        }
        Log.d("Bible App Cloud","doBuy ");
        if(buy) {
            if(!doNotCall) {
                // Records that a "pro" purchase was started; onPurchasesUpdated clears the flag on
                // success, cancel or error.
                if(proVersion.equals("pro")) {
                    SharedPreferences.Editor editor = appSettings.edit();
                    editor.putBoolean("intention2Buy", true);
                    editor.commit();
                }
	            Map<String, SkuDetails> mapToIterate = null;
	            // Ids beginning with "abo" use the subscription details map; others use the in-app
	            // map.
	            if(proVersion.toLowerCase().startsWith("abo")) {
		            mapToIterate = skusWithSkuDetailsSubs.getValue();
	            } else {
		            mapToIterate = skusWithSkuDetails.getValue();
	            }
                for (Map.Entry<String, SkuDetails> entry : mapToIterate.entrySet()) {
	                SkuDetails details = entry.getValue();
                    Log.d(TAG, "purchase: " + details.getSku());
                    // Only the entry whose id equals the requested product opens the purchase UI,
                    // and the loop stops after it.
                    if(details.getSku().equals(proVersion)) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(details)
                                .build();
                        // Shows the Play purchase screen; the outcome arrives later in
                        // onPurchasesUpdated, and the response code here is not acted on.
                        int responseCode = billingClient.launchBillingFlow(EUETabview.this, billingFlowParams)
                                .getResponseCode();
                        // isBuying is cleared as soon as the flow launches, so doBuy could start
                        // another attempt before the result arrives.
                        this.isBuying=false;
                        break;
                    }
                } 
            } else {
                // The product is already owned, so the progress bar is finished and the requesting
                // tab gets salesDone: the reading tab for "abobtft", the cloud tab for anything
                // else.
                gs.setProgressBar(100); 
                this.isBuying=false;
                if(proVersion.equals("abobtft")) {
	                ((EUEReadingController) getSupportFragmentManager().findFragmentByTag("reading")).salesDone();
                } else {
	                ((EUECloudController) getSupportFragmentManager().findFragmentByTag("cloud")).salesDone();
                }
            }
        }
    }

    /**
     * Sends the acknowledgment asynchronously and only logs the outcome. processPurchases and
     * onPurchasesUpdated call it for purchased products.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode() + " " +
                        billingResult.getDebugMessage());
            }
        });
    }

    //The result of a purchase
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        gs = ((GlobalClass)this.getApplication());
        gs.setProgressBar(100); 
        // Success needs both OK and a non-null list. Each purchase grants a license named by its
        // first product id, if it is not already held.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "purchase: " + purchase.getSkus().get(0));
                if (!gs.isLicensed(purchase.getSkus().get(0))) {
                    String licenseName=purchase.getSkus().get(0);
                    gs.addLicense(licenseName);
                }
                // For "pro", this clears the purchase intention, acknowledges the purchase and
                // notifies the cloud tab. Subscriptions are not acknowledged here;
                // processPurchases acknowledges them on a later query.
                if(purchase.getSkus().get(0).equals("pro")) {
                    EUECloudController ecc = ((EUECloudController) getSupportFragmentManager().findFragmentByTag("cloud"));
                    this.isBuying=false;
                    SharedPreferences.Editor editor = appSettings.edit();
                    editor.putBoolean("intention2Buy", false);
                    editor.commit();
                    gs.setProgressBar(100); 
                    acknowledgePurchase(purchase.getPurchaseToken());
                    ecc.salesDone();
                }
	            // Subscription purchases are registered with the server using a twelve-month term.
	            if(purchase.getSkus().get(0).startsWith("abo")) {
		            doRegisterSubscrption(purchase.getSkus().get(0), 0, 12, purchase.getPurchaseTime());
	            }
                this.isBuying=false;
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            this.isBuying=false;
            SharedPreferences.Editor editor = appSettings.edit();
            editor.putBoolean("intention2Buy", false);
            editor.commit();
            gs.setProgressBar(100); 
        } else {
            String errorMessage="";
            // Only BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, DEVELOPER_ERROR and ERROR produce a
            // message. The other codes leave it empty, and no dialog appears.
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    break;
                case BillingClient.BillingResponseCode.OK:
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
	                errorMessage="Google lehnt Kauf f\u00fcr dieses Ger\u00e4t ab.";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
	                errorMessage="Beim Kauf trat ein Fehler auf (Fehler 4). Bitte wenden Sie sich an support@bibleapp.example.";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
	                errorMessage="Beim Kauf trat ein Fehler auf (Fehler 5). Bitte wenden Sie sich an support@bibleapp.example.";
                    break;
                case BillingClient.BillingResponseCode.ERROR:
	                errorMessage="Beim Kauf trat ein schwerwiegender Fehler auf (Fehler 6). Bitte wenden Sie sich an support@bibleapp.example.";
                    break;
            }
            SharedPreferences.Editor editor = appSettings.edit();
            editor.putBoolean("intention2Buy", false);
            editor.commit();
	        // The dialog appears only when the switch above chose a message.
	        if (errorMessage != "") {
                this.purchaseErroMessage(errorMessage);
            }
            this.isBuying=false;
            gs.setProgressBar(100); 
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Starts a new instance of this activity with request code 0 and marks this one RESULT_OK;
	 * onActivityResult has no branch for code 0.
	 */
	public void reloadAll() {
		Intent intent = new Intent(c, EUETabview.class);
		startActivityForResult(intent, 0);
		setResult(RESULT_OK, intent);
	}
	
    /**
     * Creates a new view to be the tab indicator. It sets the title of the
     * tab, and displays the tab's icon on it.
     *
     * @return The view for the tab's indicator.
     */
    public View createTabIndicator(LayoutInflater inflater, TabHost tabbedView, String title, int icon) {
            // Inflated with the tab widget as parent for layout parameters but not attached,
            // because the tab host attaches the indicator itself.
            final View tabIndicator = inflater.inflate(R.layout.singletablayout,
                            tabbedView.getTabWidget(), false);
            final TextView tv = tabIndicator.findViewById(android.R.id.title);
            tv.setText(title);
            tv.setTextColor(Color.parseColor("#FFFFFF"));
            final ImageView iv = tabIndicator.findViewById(android.R.id.icon);
            iv.setImageResource(icon);
            return tabIndicator;
    }
	
	/**
     * Called at the end of users interaction with an activity and/or BACK Button. 
     * @param requestCode integer
     * @param resultCode integer
     * @param intent Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
        // Code 1 reloads the bookmark list, but only on RESULT_OK. Code 2 clears modalIsOpen
        // whatever the result. The speech code parses the spoken reference.
        if (requestCode == 1) {
        	if (resultCode == RESULT_OK) {
        		modalIsOpen=false;
        		EUEBookmarkController ebc=(EUEBookmarkController)getSupportFragmentManager().findFragmentByTag("bookmarks");
        		if(ebc!=null) {
            		ebc.reloadList();
        		}
        	}
		} if (requestCode == 2) {
        	modalIsOpen=false;
		}
        if (requestCode == REQ_CODE_SPEECH_INPUT) {
	        if (resultCode == RESULT_OK && null != intent) 
        	{
	        	ArrayList<String> result = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        	// The first entry of EXTRA_RESULTS is the recognizer's best guess and is the only
	        	// one used.
	        	Toast.makeText(getApplicationContext(), "Ich habe verstanden: "+result.get(0),Toast.LENGTH_SHORT).show();
	        	gs=(GlobalClass)this.getApplication();
        		String finalResult=gs.analyzeBibleReferenceFromString(c,result.get(0), null, false);
        		// An empty result, or one containing "{}", counts as no recognized reference and
        		// is ignored. Otherwise it goes to the fragment that promptSpeechInput stored in
        		// caller.
        		if(finalResult.length()>0 && !finalResult.contains("{}")) {
        			caller.speechResult(finalResult);
        		} 
	        }
	    } 
    }
    
    @Override
    public void onBackPressed() {
        // Asks before leaving. Yes starts the home screen with ACTION_MAIN and CATEGORY_HOME
        // instead of finishing, so this activity stays in the background; No just closes the
        // dialog.
        new AlertDialog.Builder(this)
        .setTitle("Die Bibel")
        .setMessage("Diese App wirklich beenden?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) { 
                //Empty method as nothing happens here!
            }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }
    
    /**
     * Shows a message with a single button that only dismisses the dialog.
     */
    private void purchaseErroMessage(String message) {
        new AlertDialog.Builder(this)
            .setTitle("Die Bibel")
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }
   	
    /**
     * Convenience overload with empty product name and product metadata.
     */
    public String getIdentifierToken(String bbuid) {
        return getIdentifierToken(bbuid,"","");
    }
    
    /**
     * Builds a "~~~~"-separated string: app id, device info, Android release, package name,
     * version name, user id, product name, product metadata and a constant last field. It then
     * encrypts the string with TripleDES. Exceptions are caught and ignored; one raised before the
     * string is assembled leaves the result empty.
     */
    public String getIdentifierToken(String bbuid, String productName, String productMeta) {
    	String token="";
    	try {
    		appSettings = PreferenceManager.getDefaultSharedPreferences(c);
    		String uid = appSettings.getString("uid", null);
    		// A stored "uid" longer than one character is decrypted, and its second "###" field
    		// replaces bbuid. Example: a decrypted value "x###y" gives "y".
    		if(uid!=null && uid.length()>1) {
    			uid=TripleDES.decrypt(uid);
    			bbuid=uid.split("###")[1];
    		} else  {
    			// Without a stored uid, a null bbuid becomes empty so the token does not contain
    			// the text "null".
    			if(bbuid==null) {
    				bbuid="";
    			}
    		}
    		token=gs.getAppIdentifier()+"~~~~"+
    				gs.getDeviceInformation()+"~~~~"+
    				Build.VERSION.RELEASE+"~~~~"+
    				c.getApplicationContext().getPackageName()+"~~~~"+
    				c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName+"~~~~"+
    				bbuid+"~~~~"+
    				productName+"~~~~"+
    				productMeta+"~~~~"+
    				"dummy";
    		token=TripleDES.encrypt(token);
    	} catch(Exception e) {
    	}
    	return token;
    }
	
    
    /**
     * Starts an Activity for Result to analyze bible reference that the user speaks.
     *
     */
    public void promptSpeechInput(EUEBibleController apb) {
    	// Remembered so onActivityResult can hand the parsed reference back to the fragment that
    	// asked.
    	caller=apb;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition uses the device's default locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                "Welche Bibelstelle soll ich \u00f6ffnen?\n Sage z.B. '\u00d6ffne erster Petrus 4 Vers 3'");
        try
        {
        	// Throws ActivityNotFoundException when no speech recognizer is installed, which is
        	// reported with a toast.
        	startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        }
        catch (ActivityNotFoundException a)
        {
        	Toast.makeText(getApplicationContext(),"Spracherkennung wird von Ihrem Ger\u00e4t leider nicht unterst\u00fctzt",Toast.LENGTH_SHORT).show();
        }
    }


	@Override
	public void deleteBookmarkHighlight(String reference) {
		// Forwards to the Bible tab only if that fragment exists and the reference is non-null.
		EUEBibleController ebc=(EUEBibleController)getSupportFragmentManager().findFragmentByTag("bibel");
		if(ebc!=null && reference!=null) {
			ebc.deleteBookmarkHighlight(reference);
		}
	}

    /**
     * If the detail query left a status message, this shows it and finishes the progress bar
     * without querying. Otherwise only a call made while no purchase is running proceeds.
     * doNotCall is reset so processPurchases judges ownership afresh.
     */
    public void doBuy(String pro) {
    	if(this.billingStatusMessage!="") {
    		purchaseErroMessage(this.billingStatusMessage);
    		gs.setProgressBar(100);
    	} else {
	        if(!this.isBuying) {
	            this.isBuying=true;
	            this.doNotCall=false;
	            gs=(GlobalClass)this.getApplication();
	            queryPurchases(true, pro);
	        }
    	}
    }
    
    /**
     * Adds a license "name#start~end". start is the purchase date; end is today plus days, or plus
     * months when days is 0 or less. Example: purchased today with months 12, end is the same
     * calendar day one year later. The same string is sent to the server in the identifier token
     * with do_buy=1.
     */
    public void doRegisterSubscrption(String name, int days, int months, long purchaseTime) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String purchaseDate=sdf.format(new Date(purchaseTime));
        if(days>0) {
        	cal.add(Calendar.DATE, days);
        } else {
        	cal.add(Calendar.MONTH, months);
        }
        String licenseEnds=sdf.format(cal.getTime());
        gs.addLicense(name+"#"+purchaseDate+"~"+licenseEnds);
        // The server base comes from the "server" preference, with a built-in default when it is
        // unset.
        String url_registration_rr=appSettings.getString("server", "https://www.bibleapp.example")+"/apps/callinghomeEUE03.php?identifier="+
        		getIdentifierToken(null,name,name+"#"+purchaseDate+"~"+licenseEnds)+
        		"&do_buy=1";
        
        // Register the subscription with the server
        CallingHomeParser callingHomeParseBtFT = new CallingHomeParser();
        try {
            // Exceptions from the registration request are printed and otherwise ignored, so the
            // license added above stays even if registration fails.
            callingHomeParseBtFT.xmlFeedParser(url_registration_rr, gs, c, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
    
	/**
	 * Empty override; pointer-capture changes are ignored.
	 */
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}
}
