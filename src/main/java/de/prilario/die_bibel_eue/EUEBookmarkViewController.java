/*
 * Shows one bookmark in a WebView, lets the page edit its comment and fach, and shares its text.
 * onCreate reads the reference from the launching intent or from saved state and splits it into
 * book, chapter and verse range. It then loads that chapter's text and the registers into one
 * content map, and writes a generated title if the bookmark has none. Once the page finishes
 * loading, the map and the raw verse bounds are passed to setBookmarkDetail. The page calls back
 * through the Android bridge to save, share or leave. Back and Up ask the page to run blurAndSave
 * instead of closing the activity.
 */
package de.prilario.die_bibel_eue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EUEBookmarkViewController extends AppCompatActivity {

	WebView webView;
	SQLiteAdapter sqlad;

	String bibleReference;
	/**
	 * Filled in onCreate from the chapter query, then extended with register, comment and fach; it
	 * is sent whole to the page after each load.
	 */
	Map<Object, Object> content;

	Context context = this;
	ImageView logo;
	SharedPreferences appSettings;
	ArrayList basicInfo;
	Class callerClass;
	GlobalClass gs;

	Handler thisHandler = new Handler(Looper.getMainLooper());

	TextView bibleRefView;

	/**
	 * Verse bounds exactly as they appear in the reference, such as "16" or "3.2"; the page gets
	 * them unchanged.
	 */
	String fromVerse;
	String toVerse;
	private ShareActionProvider mShareActionProvider;

	private Toolbar myToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

		gs = ((GlobalClass) getApplication());

		appSettings = PreferenceManager.getDefaultSharedPreferences(context);

		setContentView(R.layout.singlebookmarkview);

        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras the activity finishes; bibleReference stays null, so the block below
            // is skipped.
            if(extras == null) {
                bibleReference = null;
                // exit the activity
                this.finish();
            } else {
                bibleReference = extras.getString("bibleReference");
            }
        } else {
            bibleReference = (String) savedInstanceState.getSerializable("bibleReference");
        }
		// Null or short references skip all setup, so webView stays unset.
		if(bibleReference!=null && bibleReference.length() > 4) {

			sqlad = new SQLiteAdapter(context);

			// The reference is split at underscores into book ID, chapter and verse range. A range
			// of "16-18" gives fromVerse 16 and toVerse 18; a single "16" gives 16 for both.
			String[] references = bibleReference.split("_");
			String[] verses = references[2].split("-");
			fromVerse = verses[0];
			toVerse = verses.length>1 ? verses[1] : verses[0];

			// get bible text for range
			content = sqlad.getContentForBibleBookID(references[0], references[1]);
			Map thisBookMeta = (Map) content.get("thisBookMeta");

			// The pattern matches a dot followed by a final one- or two-digit part whose last
			// digit is not zero: "3.2" and "3.12" match, but "3.0" and "3.10" do not. On a match,
			// the number after the dot plus 96 is appended as a character, so "3.2" becomes "3b";
			// without a match only "3" is kept. A leading 0 then becomes 1, so "0.2" gives "1b".
			Pattern p = Pattern.compile("[.]([1-9]$|[0-9][1-9]$)");
			Matcher m = p.matcher(fromVerse);
			String fVerse = fromVerse.split("[.]")[0];
			while(m.find())
				fVerse = fromVerse.split("[.]")[0] + Character.toString((char) (Integer.parseInt(fromVerse.split("[.]")[1]) + 96));
			fVerse = fVerse.replaceAll("^0", "1");
			m = p.matcher(toVerse);
			String tVerse = toVerse.split("[.]")[0];
			while(m.find())
				tVerse = toVerse.split("[.]")[0] + Character.toString((char) (Integer.parseInt(toVerse.split("[.]")[1]) + 96));
			tVerse = tVerse.replaceAll("^0", "1");

			// set toolbar
			myToolbar = findViewById(R.id.my_toolbar);
			// The title reads as the abbreviation, the chapter and the verse range, e.g. "abbr 3,
			// 3b-4", or "abbr 3, 16" when both ends are equal.
			myToolbar.setTitle(thisBookMeta.get("abbr") + " " + references[1] + ", " + (fVerse.equals(tVerse) ? fVerse : fVerse + "-" + tVerse));
			setSupportActionBar(myToolbar);

			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);

			// The register list is read as in the bookmark list, but with "ID" in place of
			// "sequence".
			Cursor bookmarks = sqlad.getAssetsFromDate(null,"register",null,0,null,null,"ID",null);

			ArrayList register = new ArrayList();
			if(bookmarks.moveToFirst()) {
				while (!bookmarks.isAfterLast()) {
					Map<Object, Object> thisArticle = new HashMap<Object, Object>();
					thisArticle.put("ID", bookmarks.getString(bookmarks.getColumnIndex("ID")));
					thisArticle.put("title", bookmarks.getString(bookmarks.getColumnIndex("title")));
					register.add(thisArticle);
					bookmarks.moveToNext();
					}
				}
			bookmarks.close();
			content.put("register", register);

			// get title and comment from DB
			Cursor bookmark = sqlad.getAssetsFromDate(null,null,null,0,null,null,null,bibleReference);

			String thisTitle = null;
			String thisComment = "";
			String thisFach = "";
			if(bookmark.moveToFirst()) {
				while (!bookmark.isAfterLast()) {
					thisTitle = bookmark.getString(bookmark.getColumnIndex("title"));
					thisComment = bookmark.getString(bookmark.getColumnIndex("html"));
					thisFach = bookmark.getString(bookmark.getColumnIndex("key1"));
					bookmark.moveToNext();
					}
				content.put("comment", thisComment);
				content.put("fach", thisFach);
				}
			bookmark.close();

			// A missing title, or one that contains the text null, is generated and stored before
			// the page loads.
			if(thisTitle==null || thisTitle.contains("null")) {
				// if title is not set, set it
				AssetObject thisBookmark = new AssetObject();
				Map<Object, Object> thisBookMetaData = (Map) content.get("thisBookMeta");
				ArrayList thisTextArray = (ArrayList) content.get("content");

				thisBookmark.setID(bibleReference);
				// the title is made of book name, chapter and verse range
				thisBookmark.setTitle(thisBookMetaData.get("name") + " " + (Integer.parseInt((String) content.get("chapter"))==0 ? "" : content.get("chapter")) + ", " + ((toVerse.length()>0 && !toVerse.equals(fromVerse)) ? fVerse + "&#x96;" + tVerse : fVerse));
				// This is the index of the first verse in the chapter's content list. For example,
				// "0.03" gives round(0.03 / 0.01) - 1 = 2, and "5.2" gives 5 - 1 = 4.
				int fVerseNumber = (fromVerse.startsWith("0.")) ? (int) Math.round(((Float.parseFloat(fromVerse) - (int) Float.parseFloat(fromVerse)) / 0.01) - 1) : ((int) Float.parseFloat(fromVerse) - 1);
				ArrayList thisVerseArray = (ArrayList) thisTextArray.get(fVerseNumber);
				// Item 2 of the verse entry is stored; the &#x85; entity marks a range spanning
				// several verses.
				thisBookmark.setWordIndex((String) thisVerseArray.get(2) + ((toVerse.length()>0 && !fromVerse.equals(toVerse)) ? "&#x85;" : ""));
				ArrayList<AssetObject> files = new ArrayList<AssetObject>();
				files.add(thisBookmark);
				sqlad.updateAssets(files);
				}

			webView = findViewById(R.id.thiswebview);
	        appSettings = PreferenceManager.getDefaultSharedPreferences(context);

	    	// Page scripts call saveComment, shareText and leave under the name Android.
	    	webView.addJavascriptInterface(new JavaScriptInterface(webView), "Android");

			webView.setHorizontalScrollBarEnabled(false);
			WebSettings websetting = webView.getSettings();
			websetting.setJavaScriptEnabled(true);
			webView.setWebViewClient(new myWebViewClient());

			webView.loadUrl("file:///android_asset/startBookmarkDetail.html");

	        webView.setWebChromeClient(new WebChromeClient() {
	    		public boolean onConsoleMessage(ConsoleMessage cm) {
	    			Log.d("Bible App", cm.message() + " -- From line "
	    					+ cm.lineNumber() + " of "
	    					+ cm.sourceId() );
	    			return true;
	    			}
	    		});
			}
        }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// read back in onCreate when the activity is made anew, e.g. on rotation
		outState.putString("bibleReference", bibleReference);
		}

	@Override
	public boolean onSupportNavigateUp() {
		// The script call is posted to the WebView's thread. Returning true marks Up as handled,
		// and the activity stays open.
		webView.post(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:blurAndSave()");
				}
			});
		return true;
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while a WebView exists; without one, as after a too-short reference,
		// the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null) {
			webView.post(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:blurAndSave()");
					}
				});
			return true;
			}
		return super.onKeyDown(keyCode, event);
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu resource file.
	    getMenuInflater().inflate(R.menu.share_menu, menu);
	    // Locate MenuItem with ShareActionProvider
	    MenuItem item = menu.findItem(R.id.menu_item_share);

		// A tap only calls requestForShareText in the page; returning true marks the tap as
		// handled.
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				webView.post(new Runnable() {
					public void run() {
						webView.loadUrl("javascript:requestForShareText()");
						}
					});
				return true;
				}
			});

	    mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

		// Return true to display menu
		return true;
		}

	@Override
    public void onStart() {
		super.onStart();
		// saveComment writes through this adapter.
		sqlad = new SQLiteAdapter(context);
    }

	// Call to update the share intent
	private void setShareIntent(Intent shareIntent) {
	    if (mShareActionProvider != null) {
	        mShareActionProvider.setShareIntent(shareIntent);
	    	}
		}

	private class myWebViewClient extends WebViewClient {

		/**
		 * This runs after every page load, so each reload resends the current content map.
		 */
		@Override
	    public void onPageFinished(final WebView view, String url) {
			// clear cache
			view.clearCache(true);
			// The whole content map is sent as one JS string, its backslashes and quotes escaped.
			// fromVerse and toVerse are inserted unescaped.
			final String allBookmarks = new JSONObject(content).toString().replace("\\", "\\\\").replace("\"", "\\\"");
			view.post(new Runnable() {
				public void run() {
					view.loadUrl("javascript:setBookmarkDetail(\"" + allBookmarks + "\",\"" + fromVerse + "\",\"" + toVerse + "\")");
					}
				});
	    	}
	
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			// Links the page navigates to are not followed.
			return true;
	    	}
		}

	public class JavaScriptInterface {
		private WebView view;

		public JavaScriptInterface(WebView thisView) {
			view = thisView;
		    }

		@JavascriptInterface
		public void saveComment(String comment, String fach) {
			AssetObject thisBookmark = new AssetObject();
			ArrayList<AssetObject> files = new ArrayList<AssetObject>();
			// The comment and fach are saved under this bookmark's reference; a null comment is
			// stored as an empty string, while fach is passed as given.
			thisBookmark.setID(bibleReference);
			thisBookmark.setHtml(comment==null ? "" : comment);
			thisBookmark.setKey1(fach);
			files.add(thisBookmark);
			sqlad.updateAssets(files);
		    }

		@JavascriptInterface
		public void shareText(String text) {
			// check for pro version
	        String hasAccess = appSettings.getString("uid", null);
			// Sharing needs a stored uid longer than one character; otherwise the page's
			// noProVersion is called. The shared text starts with the toolbar title on its own
			// line.
			if(hasAccess!=null && hasAccess.length()>1) {
				//open the share dialog
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, myToolbar.getTitle() + "\n" + text);
				sendIntent.setType("text/plain");
			    startActivity(Intent.createChooser(sendIntent, "Bibel teilen über"));
				}
			else
				// no pro version
				view.post(new Runnable() {
					public void run() {
				   		view.loadUrl("javascript:noProVersion();");
						}
					});
            }

		@JavascriptInterface
		public void leave() {
    		// The caller gets RESULT_OK with keyName set to reload, and then the activity closes.
    		Intent returnIntent = new Intent();
    		returnIntent.putExtra("keyName", "reload");
    		EUEBookmarkViewController.this.setResult(Activity.RESULT_OK, returnIntent);
    		EUEBookmarkViewController.this.finish();
            }

		}

	}
