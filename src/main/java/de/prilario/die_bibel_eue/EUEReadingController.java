/*
 * Shows a calendar page in a WebView inside the EUETabview activity and gives that page a
 * JavaScript bridge named "Android" through which it pulls data and starts actions. onAttach keeps
 * the context, the GlobalClass application object and the parent activity. onCreateView builds the
 * view once and hands back the same view on later calls, hiding the bible reference label and
 * showing the logo each time. Page scripts can call calendarStart to get the stored calendar JSON
 * and subscription details, openReading to launch the reading screen, and doBuy, doTest or
 * goSettings for purchases and the store page. salesDone reloads the page after a trial is
 * granted.
 */
package de.prilario.die_bibel_eue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class EUEReadingController extends Fragment {
	View v;
    WebView w ;
    TextView bibleRefView;
    SQLiteAdapter sqlad;
    ArrayList basicInfo ;
    Context c  ;
    SharedPreferences appSettings;
    Handler thisHandler =new Handler(Looper.getMainLooper());
    EUETabview myParent;
    GlobalClass gs;
    ImageView logo;
    public String action;
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	
	     @Override
	    public void onAttach(Context activity) {
	        super.onAttach(activity);
	        // c is set only when the context is an Activity. The casts below assume the host
	        // application is a GlobalClass and the host activity is an EUETabview.
	        if (activity instanceof Activity){
	            c = activity;
	        }
	        gs = (GlobalClass) getActivity().getApplication(); 
	        myParent = (EUETabview) getActivity();
	     }
	     @SuppressLint("SetJavaScriptEnabled")
	    @Override
	     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {
	    	 // Later calls reuse the cached view, so the WebView keeps its loaded page. The
	    	 // activity's label and logo are still reset on each call.
	    	 if (v != null) {
	    		 bibleRefView.setVisibility(View.INVISIBLE);
	    		 logo.setVisibility(View.VISIBLE);
	             return v;
	         }
	    	 
	    	 v = inflater.inflate(R.layout.readingview, container, false);
	    	 
	    	 w = v.findViewById(R.id.webview);
	    	 appSettings = PreferenceManager.getDefaultSharedPreferences(c);
	    	 w.setHorizontalScrollBarEnabled(false);
	    	 w.getSettings().setJavaScriptEnabled(true);
	    	 // The bridge is added before loadUrl, so the "Android" object is present when the
	    	 // page loads.
	    	 w.addJavascriptInterface(new JavaScriptInterface(getActivity(), w), "Android");
	    	 w.setWebViewClient(new myWebViewClient()); 
	    	 EUETabview activity = (EUETabview) getActivity();
	    	 
	    	 // The label and the logo belong to the activity's layout, not to this fragment's
	    	 // view.
	    	 bibleRefView = activity.findViewById(R.id.bibleRef);
	    	 bibleRefView.setVisibility(View.INVISIBLE);
	    	 logo = activity.findViewById(R.id.logo);
	    	 logo.setVisibility(View.VISIBLE);
			 w.loadUrl("file:///android_asset/startCalendar.html");
			 // Sends page console output to Logcat under the tag "Bible App". Returning true marks
			 // each message as handled.
			 w.setWebChromeClient(new WebChromeClient() {
									  @Override
									  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
										  Log.d("Bible App",consoleMessage.message() + " -- From line "
												  + consoleMessage.lineNumber() + " of "
												  + consoleMessage.sourceId());
										  return true;
									  }
								  });
	    	 return v;

	     }
	     
	     @Override
	     public void onStart(){
	    	 super.onStart();	
	    	 sqlad = new SQLiteAdapter(c);              
	     }

	    public class JavaScriptInterface {

	    	  private Activity activity;
	    	  private WebView view;

	    	  public JavaScriptInterface(Activity activity,WebView view) {
	    	    this.activity = activity;
	    	    this.view = view;
	    	    
	    	  }
	    	  @SuppressWarnings("unused")
	    	  @JavascriptInterface
	    	  public void calendarStart(){
	    		  appSettings = PreferenceManager.getDefaultSharedPreferences(c);
		    	  // This key holds the calendar JSON that EUESplashScreen stores when the server
		    	  // reply contains a calendar command.
		    	  String jsonString = appSettings.getString("calendar", null);
		    	  if (jsonString != null){
		    		 // Escapes double quotes so the JSON can sit inside a double-quoted JavaScript
		    		 // string. For example, {"a":1} becomes {\"a\":1}.
		    		 jsonString = jsonString.replace("\"", "\\\"");
		    	  } else {
		    		  jsonString = "";
		    	  }
		    	  String btft = "abobtft";
		    	
		    	  // fall back to the trial subscription when no regular one exists
				if (gs.getExpiryDate(btft).length() == 0){
		    		 btft = "testabobtft";
		    	  }
					// period is the expiry of whichever key was kept. When "abobtft" has an empty
					// expiry, this is the expiry of "testabobtft".
					final String period = gs.getExpiryDate(btft);
					final String jsonString1 = jsonString;

		    	  view.post(new Runnable() {
		 			public void run() {

		                  // Passes five arguments to createCalendar: the escaped calendar JSON,
		                  // the expiry, the negated trial licence flag, the price string, and the
		                  // external licence flag. The two booleans are written as bare true or
		                  // false.
		                  view.loadUrl("javascript:createCalendar(\"" + jsonString1 + "\",\"" + period +"\"," + !gs.isLicensed("testabobtft") +",\"" + gs.getBtftPrice() + "\"," + gs.hasExternalLicense("abobtft") + ")");
												}
											});
    	  }
	    	@JavascriptInterface
	    	 public void openReading(String bibleRef){
	    		  // The parent's modalIsOpen flag blocks a second reading screen while one is
	    		  // open. This method only ever sets the flag to true.
	    		  EUETabview activity = (EUETabview) getActivity();
	    		  if (!activity.modalIsOpen){
	    			  activity.modalIsOpen= true;
		    		  Intent intent = new Intent(this.activity, EUEReadingViewController.class);
		    		  intent.putExtra("bibleReference", bibleRef);
		    		  // Uses request code 2, so the result goes to this activity's
		    		  // onActivityResult.
		    		  this.activity.startActivityForResult(intent,2);
		    		  this.activity.setResult(Activity.RESULT_OK, intent);
	    		  }
	    	  }
	    	
	    	 @JavascriptInterface
	    	 public void doBuy(final String sku){
				 // The task is run directly rather than posted. It adds a progressBarController
				 // fragment to the loading container.
				 action = "D";
				 Runnable task = new Runnable() {
					 public void run() {
						 final progressBarController progress = new progressBarController();
							 	((FragmentActivity) c).getSupportFragmentManager()
								 .beginTransaction()
								 .add(R.id.loading_progress_fragment_container, progress)
								 .commit();
					 }
				 };
				 task.run();

			 }
	    	@JavascriptInterface
	    	public void doTest(final String sku){	
	    		// A trial is granted only when the sku is not yet licensed and a network is
	    		// available. Each refusal shows a German toast. After the licence is added,
	    		// salesDone reloads the page so createCalendar sees the new state.
	    		if (!gs.isLicensed(sku)){
	    			if (gs.isNetworkAvailable(c)){
	    				gs.addLicense(sku);
	    				EUETabview activity = (EUETabview) getActivity();
	    				if (activity!= null) activity.doRegisterSubscrption(sku, 10,0,System.currentTimeMillis());
	    				salesDone();
	    			} else{
	    				Toast.makeText(c, "Für diese Funktion ist eine Internetverbindung notwendig", Toast.LENGTH_LONG).show();
	    			}
	    			
	    		} else {
	    			Toast.makeText(c, "Das Testabo wurde schon einmal in Anspruch genommen.", Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	 
	    	@JavascriptInterface
	    	public void goSettings(){	 
	    	 				String fullversionname = c.getPackageName();
	    	 				try {
	    	 					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fullversionname)));
	    	 				} catch (ActivityNotFoundException anfe) {
	    	 					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + fullversionname)));
	    	 				}
           }
		}
	     
	    /**
	     * The reload is posted because this method can be called from the bridge thread.
	     */
	    public void salesDone(){	
	    	w.post(new Runnable() {  
	    	     public void run() {      
	    	          w.loadUrl("file:///android_asset/startCalendar.html");
	    	     }
	    	});
	    }
	  /**
	   * Returning true from shouldOverrideUrlLoading cancels every navigation the page itself
	   * starts, so links never leave the page. Calls to loadUrl from code are not affected.
	   */
	  private class myWebViewClient extends WebViewClient {
	      
	         @Override
	         public boolean shouldOverrideUrlLoading(WebView webView, String url) {
	        	  return true;
	             }
	         

	         @Override
	         public void onPageFinished(WebView webView, String url) { 
	            // Clears the cache, including disk files, after each page load.
	            webView.clearCache(true);
	         }
	}
}
