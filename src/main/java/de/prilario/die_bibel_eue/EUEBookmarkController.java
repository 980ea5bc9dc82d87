/*
 * Shows the saved bookmarks in a WebView page and answers that page's calls through an object
 * registered under the name Android. When the fragment is attached, the host activity is taken as
 * the DeleteBookmarkListener. onCreateView builds the WebView once and reuses it afterwards.
 * getBookmarks reads two cursors from SQLiteAdapter, packs them into one JSON array and hands it
 * back by calling setBookmarkList in the page. Renaming, opening, deleting and jumping go to the
 * database, a detail activity or the hosting EUETabview. A confirmed deletion reloads the page and
 * then tells the listener.
 */
package de.prilario.die_bibel_eue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EUEBookmarkController extends Fragment {

	Context context;
	SQLiteAdapter sqlad;
	ImageView logo;
	SharedPreferences appSettings;
	GlobalClass gs;
	View view;
	WebView webView;
	Handler thisHandler = new Handler(Looper.getMainLooper());
	ArrayList basicInfo;
	DeleteBookmarkListener mCallback;
	TextView bibleRefView;
	Boolean isLoaded = false;

	/**
	 * Created in onCreateView; getBookmarks and deleteBookmark post through it so that WebView and
	 * dialog work runs on the main thread.
	 */
	Handler uiHandler;

    public EUEBookmarkController() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }


    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
    	if(context instanceof Activity)
    		this.context = context;

    	gs = ((GlobalClass) getActivity().getApplication());

        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            mCallback = (DeleteBookmarkListener) this.context;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.context.toString() + " must implement DeleteBookmarkListener");
        }
    }

 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The view is kept across calls, so a later call only resets the activity's toolbar views
    	// and returns it without reloading the page.
    	if(view != null) {
    		bibleRefView.setVisibility(View.INVISIBLE);
    		logo.setVisibility(View.VISIBLE);
    		return view;
    	}

    	uiHandler = new Handler(Looper.getMainLooper());

        view = inflater.inflate(R.layout.bookmarkview, container, false);

        webView = view.findViewById(R.id.webview);

        appSettings = PreferenceManager.getDefaultSharedPreferences(this.context);

        webView.setHorizontalScrollBarEnabled(false);
        WebSettings websetting = webView.getSettings();
        websetting.setJavaScriptEnabled(true);
        // Page scripts reach the JavaScriptInterface methods below under the name Android.
        webView.addJavascriptInterface(new JavaScriptInterface(getActivity(), webView), "Android");
        webView.setWebViewClient(new myWebViewClient());

        // bibleRef and logo belong to the activity's layout, not the fragment's, so they are
        // looked up through the EUETabview host.
        EUETabview activity = (EUETabview) getActivity();
        bibleRefView = activity.findViewById(R.id.bibleRef);
    	bibleRefView.setVisibility(View.INVISIBLE);

    	logo = activity.findViewById(R.id.logo);
		logo.setVisibility(View.VISIBLE);

        webView.loadUrl("file:///android_asset/startBookmark.html");
        isLoaded = true;

        // Page console output goes to the log with its line and source; returning true marks each
        // message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
    		public boolean onConsoleMessage(ConsoleMessage cm) {
    			Log.d("Bible App", cm.message() + " -- From line "
    					+ cm.lineNumber() + " of "
    					+ cm.sourceId() );
    			return true;
    			}
    		});

		return view;
    }

    @Override
    public void onStart() {
		super.onStart();
		// A fresh adapter on each start. deleteBookmark uses this field, while getBookmarks and
		// changeFileName each replace it with their own.
		sqlad = new SQLiteAdapter(this.context);
    }

	/**
	 * Posting to the WebView runs the reload on its UI thread, so any thread may call this; before
	 * onCreateView it does nothing.
	 */
	public void reloadList() {
		if(webView!=null) {
			webView.post(new Runnable() {
					public void run() {
						// load the list again
						webView.loadUrl("file:///android_asset/startBookmark.html");
					}
				});
			}
		}

    /**
     * Implemented by the host activity, which receives the ID of each bookmark deleted here.
     */
    public interface DeleteBookmarkListener {
        public void deleteBookmarkHighlight(String ref);
    }

    private class myWebViewClient extends WebViewClient {

		@Override
	    public void onPageFinished(WebView view, String url) {
			// clear cache
			view.clearCache(true);
	    }

		/**
		 * Returning true keeps the WebView from following any link the page navigates to; loadUrl
		 * calls made from this code are unaffected.
		 */
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			return true;
	    }
	}

	public class JavaScriptInterface {
		private Activity activity;

		private WebView view;

		public JavaScriptInterface(Activity a, WebView thisView) {
			activity = a;
			view = thisView;
        }

		@JavascriptInterface
		public void getBookmarks() {
			sqlad = new SQLiteAdapter(context);

			// Each register row becomes a map of ID and title, kept in cursor order; two rows give
			// register = [{ID, title}, {ID, title}].
			Cursor bookmarks = sqlad.getAssetsFromDate(null,"register",null,0,null,null,"sequence",null);

			ArrayList register = new ArrayList();
			ArrayList content = new ArrayList();
			if(bookmarks.moveToFirst()) {
				while (!bookmarks.isAfterLast()) {
					Map<Object, Object> thisArticleRegister = new HashMap<Object, Object>();
					thisArticleRegister.put("ID", bookmarks.getString(bookmarks.getColumnIndex("ID")));
					thisArticleRegister.put("title", bookmarks.getString(bookmarks.getColumnIndex("title")));
					register.add(thisArticleRegister);
					bookmarks.moveToNext();
					}
				}
			bookmarks.close();
			// The page receives an array of two objects: first {register: [...]}, then
			// {allBookmarks: [...]}.
			Map<Object, Object> registerContext = new HashMap<Object, Object>();
			registerContext.put("register", register);
			content.add(registerContext);

			Cursor bookmarkComments = sqlad.getAssetsFromDate(null,"bookmark",null,0,null,null,"key1",null);

			ArrayList comments = new ArrayList();

			// The page always gets the registers and the bookmark list, empty or not.
			if(bookmarkComments.moveToFirst()) {
				while (!bookmarkComments.isAfterLast()) {
					Map<Object, Object> thisArticle = new HashMap<Object, Object>();
					thisArticle.put("ID", bookmarkComments.getString(bookmarkComments.getColumnIndex("ID")));
					thisArticle.put("title", bookmarkComments.getString(bookmarkComments.getColumnIndex("title")));
					// The wordIndex column is sent under the key verse, and key1 is sent under the
					// key fach.
					thisArticle.put("verse", bookmarkComments.getString(bookmarkComments.getColumnIndex("wordIndex")));
					// Double quotes in the comment HTML become &quot;.
					thisArticle.put("comment", bookmarkComments.getString(bookmarkComments.getColumnIndex("html")).replaceAll("\"", "&quot;"));
					thisArticle.put("fach", bookmarkComments.getString(bookmarkComments.getColumnIndex("key1")));
					comments.add(thisArticle);
					bookmarkComments.moveToNext();
					}
				}
				bookmarkComments.close();
				Map<Object, Object> commentContext = new HashMap<Object, Object>();
				commentContext.put("allBookmarks", comments);
				content.add(commentContext);
				JSONArray json = new JSONArray(content);
				// Backslashes and quotes are escaped so the JSON fits inside a double-quoted JS string,
				// e.g. {"a":1} becomes {\"a\":1}.
				final String allBookmarks = json.toString().replace("\\", "\\\\").replace("\"", "\\\"");
				// The WebView may only be used on the main thread, so the escaped string is handed
				// to setBookmarkList from there.
				uiHandler.post(new Runnable() {
					public void run() {
		        		view.loadUrl("javascript:setBookmarkList(\"" + allBookmarks + "\")");
					}
				});
		}

		@JavascriptInterface
		public void changeFileName(String ID, String title) {
			// only save the title when actual text has been entered
			if(title!=null && title.length()>0) {
				sqlad = new SQLiteAdapter(context);
				ArrayList<AssetObject> files = new ArrayList<AssetObject>();
				AssetObject thisFile = new AssetObject();
				thisFile.setID(ID);
				thisFile.setTitle(title);
				files.add(thisFile);
				sqlad.updateAssets(files);
				}
			}

		@JavascriptInterface
		public void openBookmark(String bibleRef) {
			EUETabview activity = (EUETabview) getActivity();
			// The flag is set before starting the activity, so repeated taps while it is set open
			// only one detail view.
			if(!activity.modalIsOpen) {
				activity.modalIsOpen = true;
				Intent intent = new Intent(this.activity, EUEBookmarkViewController.class);
				intent.putExtra("bibleReference", bibleRef);
	            // Request code 1; the result goes back to the host activity, not to this fragment.
	            this.activity.startActivityForResult(intent, 1);
	            // register the returned intent
	            this.activity.setResult(Activity.RESULT_OK, intent);
				}
			}

		@JavascriptInterface
		public void deleteBookmark(final String ID) {
			// Nothing is deleted until the user confirms in this dialog.
			final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Eintrag wirklich löschen?");

			alert.setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
						
					// This uses the adapter made in onStart. Both posts run on the WebView's UI
					// thread in the order they were posted: the list reloads first, then the
					// listener removes the highlight.
					sqlad.deleteAssetForId(ID);
					view.post(new Runnable() {
						public void run() {
							// load the list again
							view.loadUrl("file:///android_asset/startBookmark.html");
							}
						});
					view.post(new Runnable() {
						public void run() {
							// tell the activity to delete this highlight
							mCallback.deleteBookmarkHighlight(ID);
							}
						});
					}
				});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Canceled.
					}
				});
			// The page calls in on a thread of its own; the dialog is shown on the main thread.
			uiHandler.post(new Runnable() {
				public void run() {
					alert.create().show();
					}
				});

			}

		@JavascriptInterface
		public void jumpOut(String ref) {
			EUETabview activity = (EUETabview) getActivity();
			// The reference is passed unchanged to the hosting EUETabview.
			activity.jumpOut(ref);
			}
		}
}
