/*
 * Shows the text for one bible reference in a WebView. The reference comes from the
 * "bibleReference" extra or from saved state, and it is used as the toolbar title. The activity
 * loads startReading.html; its script can call readingStart to get the reading string from
 * GlobalClass along with the stored text size. Tapping the share menu item asks the page for text
 * through requestForShareText, and the page replies through shareText. shareText opens an
 * ACTION_SEND chooser when a uid is stored, and otherwise calls noProVersion on the page.
 */
package de.prilario.die_bibel_eue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.Map;

public class EUEReadingViewController extends AppCompatActivity{
	    String bibleReference;
	    WebView w ;
	    TextView bibleRefView;
	    SQLiteAdapter sqlad;
	    ArrayList basicInfo ;
	    String fromVerse;
	    String toVerse;
	    Map<Object, Object> content ;
	    GlobalClass gs;
	    ImageView logo;
	    Class callerClass;
	    Context c = this;
	    SharedPreferences appSettings;
	    Handler thisHandler =new Handler(Looper.getMainLooper());
	    private Toolbar myToolbar;


	    @SuppressLint("SetJavaScriptEnabled")
		protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		            appSettings = PreferenceManager.getDefaultSharedPreferences(c);
					setContentView(R.layout.singlebookmarkview);
			        // A fresh launch reads the intent extra. A recreated activity reads the value
			        // that onSaveInstanceState stored with putString; getSerializable returns that
			        // same String.
			        if (savedInstanceState == null) {
			            Bundle extras = getIntent().getExtras();
			            if(extras == null) {
			                bibleReference= null;
			            } else {
			                bibleReference= extras.getString("bibleReference");
			            }
			        } else {
			            bibleReference=  (String) savedInstanceState.getSerializable("bibleReference");
			        }
			        sqlad = new SQLiteAdapter(c);
					myToolbar = findViewById(R.id.my_toolbar);
					setSupportActionBar(myToolbar);
					// The action bar is not null here because the toolbar was installed just
					// above.
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					// The raw reference becomes the title, and shareText reads it back from the
					// toolbar as the first line of the shared text.
					setTitle(bibleReference);
					w = findViewById(R.id.thiswebview);
					appSettings = PreferenceManager.getDefaultSharedPreferences(c);
					// The bridge is added before loadUrl, so the page sees the "Android" object.
					w.addJavascriptInterface(new JavaScriptInterface(w), "Android");
					w.setHorizontalScrollBarEnabled(false);
					w.getSettings().setJavaScriptEnabled(true);
					w.setWebViewClient(new myWebViewClient());
					w.loadUrl("file:///android_asset/startReading.html");
					w.setWebChromeClient(new WebChromeClient() {
											 @Override
											 public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
												 Log.d("Bible App",consoleMessage.message() + " -- From line "
														 + consoleMessage.lineNumber() + " of "
														 + consoleMessage.sourceId());
												 return true;
											 }
										 });
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// read back in onCreate when the activity is made anew, e.g. on rotation
			outState.putString("bibleReference", bibleReference);
		}

		@Override
		public boolean onSupportNavigateUp() {
			finish();
			return false;
		}
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // On the back key the activity reports RESULT_OK with an empty intent to the caller,
	        // which started it with request code 2.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	Intent returnIntent = new Intent();
        		setResult(RESULT_OK, returnIntent);
				finish();
	        }
	        return super.onKeyDown(keyCode, event);

	    }
				@Override
				public boolean onCreateOptionsMenu(Menu menu) {
					// Inflate menu resource file.
					getMenuInflater().inflate(R.menu.share_menu, menu);

					// Locate MenuItem with ShareActionProvider
					MenuItem item = menu.findItem(R.id.menu_item_share);
					// This click listener handles the share tap itself. It asks the page to build
					// the text, and returning true consumes the click. The page's answer comes
					// back through shareText.
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							w.post(new Runnable() {
								public void run() {
									w.loadUrl("javascript:requestForShareText()");
								}
							});
							return true;
						}
					});

					// Fetch and store ShareActionProvider
					mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

					return true;
				}
		     @Override
		     public void onStart(){
		    	 super.onStart();
		    	 // gs is assigned here, and readingStart depends on it.
		    	 gs = (GlobalClass) getApplication();    	 
		    	 sqlad = new SQLiteAdapter(c);              
		     }
		    public class JavaScriptInterface {

		    	  private WebView view;

		    	  public JavaScriptInterface(WebView view) {
		    	    this.view = view;
		    	  }

		    	  @SuppressWarnings("unused")
		    	 @JavascriptInterface
		    	 public void readingStart(){
		      		sqlad = new SQLiteAdapter(c);
		    		String jsonString = gs.analyzeBibleReferenceFromString(c, bibleReference, null, false);
		    		// Backslashes are escaped before quotes. Done the other way, the backslashes
		    		// added for the quotes would be doubled again. For example, a"b becomes a\"b,
		    		// and a\b becomes a\\b.
		    		jsonString = jsonString.replace("\\", "\\\\").replace("\"", "\\\"");
		    		final String textSize = appSettings.getString("textsize", "");
					final String jsonString1 = jsonString;

          	  view.post(new Runnable() {
		 			public void run() {
                          // The text size defaults to an empty string and is passed to setReading
                          // as a single-quoted argument.
                          view.loadUrl("javascript:setReading(\"" + jsonString1 + "\",'" + ((textSize == null) ? "": textSize) + "')");
					}
				});

		    	}
				@JavascriptInterface
				public void shareText(final String shareText){
					String uid = appSettings.getString("uid", null);
					// Sharing needs a stored uid longer than one character. The empty uid that
					// EUESplashScreen writes for an unregistered device fails this check.
					if (uid!= null && uid.length()>1) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, myToolbar.getTitle() + "\n" + shareText);
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, "Bibel teilen über"));
					} else {
						// Posted to the UI thread because bridge calls arrive on a WebView
						// background thread.
						view.post(new Runnable() {
							public void run() {
								view.loadUrl("javascript:noProVersion();");
							}
						});
					}

				}

	      }
		    
		  /**
		   * Cancels every navigation the page starts itself and clears the cache after each load.
		   * Calls to loadUrl from code still work.
		   */
		  private class myWebViewClient extends WebViewClient {
		      
		         @Override
		         public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		        	  return true;
		             }
		         
		    
		         @Override
		         public void onPageFinished(WebView webView, String url) { 
		            webView.clearCache(true);
		         }
		}
			/**
			 * Stays null until onCreateOptionsMenu runs, so setShareIntent does nothing before the
			 * menu exists.
			 */
			private ShareActionProvider mShareActionProvider;

			// Call to update the share intent
			private void setShareIntent(Intent shareIntent) {
				if (mShareActionProvider != null) {
					mShareActionProvider.setShareIntent(shareIntent);
				}
			}

}
