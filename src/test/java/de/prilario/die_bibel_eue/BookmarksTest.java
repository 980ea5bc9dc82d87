/*
 * Tests the bookmark list tab and the single-bookmark screen together with the Bible tab.
 * Bookmarks are made through the Bible page's bridge, then listed, sorted into renamed registers,
 * deleted after a dialog, jumped to, and opened in EUEBookmarkViewController. There the comment
 * and register are saved, survive the screen being recreated, and flow back to the list. Page
 * calls are made directly on the bridge objects, except deleteBookmark, which fromPage runs on a
 * thread of its own. Activities that the app starts are built by hand from their recorded intents.
 */
package de.prilario.die_bibel_eue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	/**
	 * Book 50, chapter 3, verses 16.0 to 18.0, in the form that makeBookmark builds from its four
	 * arguments.
	 */
	static final String ID = "50_3_16.0-18.0";
	EUETabview tabs;
	EUEBibleController bible;
	EUEBookmarkController list;
	EUEBookmarkController.JavaScriptInterface listPage;

	@Before
	public void startApp() {
		tabs = AppHost.start(null);
		bible = AppHost.tab(tabs, "bibel");
		list = AppHost.tab(tabs, "bookmarks");
		listPage = AppHost.bridge(list.webView);
	}

	void makeBookmark() {
		AppHost.tab(tabs, "bibel");
		((EUEBibleController.JavaScriptInterface) AppHost.bridge(bible.w)).makeBookmark("50", "3", "16.0", "18.0");
		AppHost.tab(tabs, "bookmarks");
	}

	JSONArray bookmarkList() throws Exception {
		listPage.getBookmarks();
		List<Object> call = AppHost.call(list.webView);
		assertEquals("setBookmarkList", call.get(0));
		return new JSONArray((String) call.get(1));
	}

	/** A new bookmark opened from the list in its own screen. */
	ActivityController<EUEBookmarkViewController> openScreen() {
		// openBookmark only records an intent for a result, so the screen is built from that
		// intent.
		makeBookmark();
		listPage.openBookmark(ID);
		Intent opened = shadowOf(tabs).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EUEBookmarkViewController.class, opened).setup();
	}

	/** Runs a call from the page on a thread of its own, as the WebView does. */
	static void fromPage(Runnable call) throws Exception {
		// An error on the page thread is caught by its handler and rethrown in the test after
		// join; without this the test would pass despite the error.
		final Throwable[] thrown = new Throwable[1];
		Thread page = new Thread(call);
		page.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		page.start();
		page.join();
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	/**
	 * Looks the row up by ID across all asset types. A missing ID gives a count of 0, so callers
	 * test getCount before reading columns.
	 */
	Cursor asset(String id) {
		Cursor row = new SQLiteAdapter(tabs).getAssetsFromDate(null, null, null, 0, null, null, null, id);
		row.moveToFirst();
		return row;
	}

	@Test
	public void listShowsRegistersWithAndWithoutBookmarks() throws Exception {
		// Even with no bookmarks the list holds three registers and an empty allBookmarks.
		JSONArray empty = bookmarkList();
		assertEquals(3, empty.getJSONObject(0).getJSONArray("register").length());
		assertEquals(0, empty.getJSONObject(1).getJSONArray("allBookmarks").length());

		makeBookmark();
		JSONArray one = bookmarkList();
		assertEquals("Allgemein", one.getJSONObject(0).getJSONArray("register").getJSONObject(0).getString("title"));
		assertEquals(ID, one.getJSONObject(1).getJSONArray("allBookmarks").getJSONObject(0).getString("ID"));
	}

	@Test
	public void registerIsRenamedButNotEmptied() throws Exception {
		listPage.changeFileName("fach2", "Hoffnung");
		// An empty name is ignored, so fach3 keeps its title "Gebet".
		listPage.changeFileName("fach3", "");
		assertEquals("Hoffnung", asset("fach2").getString(1));
		assertEquals("0", asset("fach2").getString(10));
		assertEquals("Gebet", asset("fach3").getString(1));

		// Quotes in a title survive the trip through JSON into the page unchanged.
		listPage.changeFileName("fach1", "Psalmen \"zum Trost\"");
		assertEquals("Psalmen \"zum Trost\"", bookmarkList().getJSONObject(0).getJSONArray("register").getJSONObject(0).getString("title"));
	}

	@Test
	public void bookmarkIsDeletedAfterTheDialogAndItsHighlightGoes() throws Exception {
		makeBookmark();
		// Deleting first asks for confirmation: the negative button keeps the row and the positive
		// one removes it.
		fromPage(() -> listPage.deleteBookmark(ID));
		AppHost.idle(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(0);
		assertEquals(1, asset(ID).getCount());

		fromPage(() -> listPage.deleteBookmark(ID));
		AppHost.idle(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(0, asset(ID).getCount());
		// After deletion the list page reloads. The Bible tab shows the chapter again with no
		// bookmarks key, because the deleted ID lay in the chapter on screen.
		assertEquals("file:///android_asset/startBookmark.html", AppHost.lastUrl(list.webView));
		AppHost.tab(tabs, "bibel");
		List<Object> shown = AppHost.call(bible.w);
		assertEquals("setChapter", shown.get(0));
		assertFalse(new JSONObject((String) shown.get(1)).has("bookmarks"));
	}

	@Test
	public void jumpShowsTheVersesInTheBibleTab() throws Exception {
		makeBookmark();
		// jumpOut switches to the Bible tab and hands the first and last verse to the page as
		// separate arguments.
		listPage.jumpOut(ID);
		AppHost.idle(0);
		assertEquals("bibel", ((androidx.fragment.app.FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		List<Object> shown = AppHost.call(bible.w);
		assertEquals("setChapter", shown.get(0));
		assertEquals("3", new JSONObject((String) shown.get(1)).getString("chapter"));
		assertEquals("16.0", shown.get(2));
		assertEquals("18.0", shown.get(3));
	}

	@Test
	public void bookmarkScreenSavesAndGoesBack() throws Exception {
		ActivityController<EUEBookmarkViewController> opened = openScreen();
		EUEBookmarkViewController screen = opened.get();
		// Opening the bookmark stores its long title, with an HTML entity for the dash, and the
		// verse text taken from the database.
		assertEquals("Johannes 3, 16&#x96;18", asset(ID).getString(1));
		assertTrue(asset(ID).getString(3).startsWith("Denn Gott hat die Welt"));
		assertEquals(3, detail(screen).getJSONArray("register").length());
		assertEquals("16.0", AppHost.call(screen.webView).get(2));

		// a comment with quotes and two lines comes back when the screen is made anew, e.g. on rotation
		((EUEBookmarkViewController.JavaScriptInterface) AppHost.bridge(screen.webView)).saveComment("\"Gott\" liebt\ndie Welt", "fach1");
		// The recreated screen shows the short reference in its toolbar and still sends the saved
		// comment.
		screen = opened.recreate().get();
		assertEquals("Joh 3, 16-18", ((Toolbar) screen.findViewById(R.id.my_toolbar)).getTitle().toString());
		assertEquals("\"Gott\" liebt\ndie Welt", detail(screen).getString("comment"));

		// The back key does not close the screen. It asks the page to save, and the page then
		// calls saveComment and leave.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:blurAndSave()", AppHost.lastUrl(screen.webView));
		EUEBookmarkViewController.JavaScriptInterface detailPage = AppHost.bridge(screen.webView);
		detailPage.saveComment("Mein Lieblingsvers", "fach2");
		detailPage.leave();
		// Column 2 holds the comment and column 5 the register ID.
		assertEquals("Mein Lieblingsvers", asset(ID).getString(2));
		assertEquals("fach2", asset(ID).getString(5));
		assertTrue(screen.isFinishing());

		// The screen's result is handed to the tabs by hand, which clears modalIsOpen and reloads
		// the list.
		shadowOf(tabs).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertFalse(tabs.modalIsOpen);
		assertEquals("file:///android_asset/startBookmark.html", AppHost.lastUrl(list.webView));
	}

	/** The bookmark that the screen sends its page once the page has loaded. */
	static JSONObject detail(EUEBookmarkViewController screen) throws Exception {
		ShadowWebView web = shadowOf(screen.webView);
		// onPageFinished is called by hand because no real page loads here; it is what sends
		// setBookmarkDetail.
		web.getWebViewClient().onPageFinished(screen.webView, web.getLastLoadedUrl());
		List<Object> detail = AppHost.call(screen.webView);
		assertEquals("setBookmarkDetail", detail.get(0));
		return new JSONObject((String) detail.get(1));
	}

	@Test
	public void sharingNeedsTheProVersion() throws Exception {
		EUEBookmarkViewController screen = openScreen().get();
		EUEBookmarkViewController.JavaScriptInterface detailPage = AppHost.bridge(screen.webView);
		detailPage.shareText("Denn Gott hat die Welt so sehr geliebt");
		assertEquals("javascript:noProVersion();", AppHost.lastUrl(screen.webView));

		// A uid built from the app identifier and an account, encrypted with TripleDES, lets
		// sharing go through to the chooser.
		AppHost.prefs().edit().putString("uid", TripleDES.encrypt(AppHost.app().getAppIdentifier() + "###konto1")).commit();
		detailPage.shareText("Denn Gott hat die Welt so sehr geliebt");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the short reference, a line break, then the text that the page passed
		// in.
		assertEquals("Joh 3, 16-18\nDenn Gott hat die Welt so sehr geliebt", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
