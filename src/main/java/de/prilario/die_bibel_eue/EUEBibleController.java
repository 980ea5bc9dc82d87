/*
 * Drives the Bible tab's page. The page calls into Java through the inner bridge registered as
 * "Android". Java reads the index, chapters and search results through the SQLite adapter and
 * answers by running a page function through callPage. showChapter is the shared path for page
 * requests, bookmark jumps, new bookmarks and removed highlights. It also records which book and
 * chapter are shown, and deleteBookmarkHighlight compares against them. The adapter is created in
 * onStart, so calls from the page depend on onStart having run.
 */
package de.prilario.die_bibel_eue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Der Bibel-Tab: Inhaltsverzeichnis, Kapitel, Suche und Lesezeichen auf startBible.html
 */
public class EUEBibleController extends Fragment {
	/**
	 * The inflated view is kept, so a later onCreateView returns the same loaded page instead of
	 * loading startBible.html again.
	 */
	View v;
	WebView w;
	TextView bibleRefView;
	SQLiteAdapter sqlad;
	Context c;
	EUETabview myParent;
	GlobalClass gs;
	ImageView logo;
	String book;
	String chapter;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (activity instanceof Activity){
			c = activity;
		}
		gs = (GlobalClass) getActivity().getApplication();
		myParent = (EUETabview) getActivity();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The reference label and the logo belong to the hosting activity. They are switched on
		// every onCreateView, even when the cached view is returned below.
		bibleRefView = myParent.findViewById(R.id.bibleRef);
		bibleRefView.setVisibility(View.VISIBLE);
		logo = myParent.findViewById(R.id.logo);
		logo.setVisibility(View.INVISIBLE);
		if (v != null) {
			return v;
		}
		v = inflater.inflate(R.layout.bibleview, container, false);
		w = v.findViewById(R.id.webview);
		w.setHorizontalScrollBarEnabled(false);
		w.getSettings().setJavaScriptEnabled(true);
		w.addJavascriptInterface(new JavaScriptInterface(), "Android");
		// Returning true means the WebView follows no link by itself; the page only changes
		// through loadUrl calls from Java.
		w.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return true;
			}
		});
		w.loadUrl("file:///android_asset/startBible.html");
		return v;
	}

	@Override
	public void onStart(){
		super.onStart();
		// showChapter and the bridge methods read from this adapter, so they need onStart to have
		// run first.
		sqlad = new SQLiteAdapter(c);
	}

	/** reference: ID of a bookmark, book_chapter_from-to */
	public void jumpIn(String reference) {
		// Example: "50_3_16.0-18.0" gives book "50", chapter "3", first verse "16.0" and last
		// verse "18.0". Without a hyphen, as in "50_3_16.0", both ends are "16.0".
		String[] ref = reference.split("_");
		String[] verses = ref[2].split("-");
		showChapter(ref[0], ref[1], verses[0], verses[verses.length - 1]);
	}

	public void deleteBookmarkHighlight(String reference) {
		// Only a bookmark in the chapter on screen triggers a reload, and empty verses show that
		// chapter with no range chosen. The trailing underscore keeps chapter "3" from matching a
		// bookmark in chapter "30".
		if (reference.startsWith(book + "_" + chapter + "_")) {
			showChapter(book, chapter, "", "");
		}
	}

	/** shows a search result, spoken or typed */
	public void speechResult(String json) {
		callPage("setSearchResult(" + JSONObject.quote(json) + ")");
	}

	void showChapter(String bookID, String chapterNo, String from, String to) {
		Map<Object,Object> content = sqlad.getContentForBibleBookID(bookID, chapterNo);
		book = bookID;
		chapter = chapterNo;
		Map thisBookMeta = (Map) content.get("thisBookMeta");
		// The label is the book's abbreviation plus the chapter that the content reports, for
		// example "Joh 3". The chapter is left out when it is "0", so a single-chapter book shows
		// just "Jud". With no book metadata the label is empty.
		final String ref = thisBookMeta == null ? "" : thisBookMeta.get("abbr") + ("0".equals(content.get("chapter")) ? "" : " " + content.get("chapter"));
		// Bridge calls arrive on a WebView thread, not the UI thread, so the label is set through
		// post.
		bibleRefView.post(new Runnable() {
			public void run() {
				bibleRefView.setText(ref);
			}
		});
		// Each argument becomes a quoted JSON string, so quotes or line breaks in the verse text
		// cannot end the script early. The page gets the chapter as a string that it must parse.
		callPage("setChapter(" + JSONObject.quote(new JSONObject(content).toString()) + "," + JSONObject.quote(from) + "," + JSONObject.quote(to) + ")");
	}

	void callPage(final String script) {
		// loadUrl has to run on the WebView's thread, and callPage is also called from bridge
		// threads. Posting makes both cases work.
		w.post(new Runnable() {
			public void run() {
				w.loadUrl("javascript:" + script);
			}
		});
	}

	public class JavaScriptInterface {

		@JavascriptInterface
		public void getIndex() {
			callPage("setIndex(" + JSONObject.quote(sqlad.getIndex()) + ")");
		}

		@JavascriptInterface
		public void getChapter(String bookID, String chapterNo, String from, String to) {
			showChapter(bookID, chapterNo, from, to);
		}

		@JavascriptInterface
		public void search(String text) {
			speechResult(gs.analyzeBibleReferenceFromString(c, text, null, false));
		}

		/** lists all hits in one book, when the search counted them per book */
		@JavascriptInterface
		public void searchInBook(String text, String bookID) {
			speechResult(gs.analyzeBibleReferenceFromString(c, text, bookID, true));
		}

		@JavascriptInterface
		public void makeBookmark(String bookID, String chapterNo, String from, String to) {
			// The bookmark gets one timestamp for both its creation and its last change.
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			AssetObject bookmark = new AssetObject();
			// The ID has the book_chapter_from-to form that jumpIn splits and
			// deleteBookmarkHighlight matches by prefix.
			bookmark.setID(bookID + "_" + chapterNo + "_" + from + "-" + to);
			bookmark.setType("bookmark");
			bookmark.setHtml("");
			bookmark.setKey1("");
			bookmark.setCreatedOn(now);
			bookmark.setLastModified(now);
			sqlad.insertAsset(bookmark);
			// Reloading the chapter makes the new bookmark show up as a highlight at once.
			showChapter(bookID, chapterNo, from, to);
		}

		@JavascriptInterface
		public void speechInput() {
			// The activity is given this fragment, so the recognised speech comes back here and is
			// shown as a search.
			myParent.promptSpeechInput(EUEBibleController.this);
		}
	}
}
