/*
 * Robolectric tests of starting without a server, on a fresh install and on an older one, checking
 * the copied SQLite database directly, the stored preferences, the four tabs' start pages and
 * header, and the exit confirmation on back. Every test begins with AppHost.start(null).
 */
package de.prilario.die_bibel_eue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Opens the database read-only and returns the first column of the first row as a string, or
	 * null when there is no row; count(*) therefore comes back as "73".
	 */
	static String query(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("bibelwerk_eue.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor row = db.rawQuery(sql, null);
		String value = row.moveToFirst() ? row.getString(0) : null;
		db.close();
		return value;
	}

	@Test
	public void freshInstallCopiesTheBibleIndexesItAndOpensTheFourTabs() {
		// A fresh install must end with 73 books, a book_search table, an identifier starting with
		// "EUE" and the Update preference at 6.
		EUETabview tabs = AppHost.start(null);
		assertEquals("73", query("SELECT count(*) FROM books"));
		assertEquals("book_search", query("SELECT name FROM sqlite_master WHERE name='book_search'"));
		assertTrue(AppHost.app().getAppIdentifier().startsWith("EUE"));
		assertEquals(6, AppHost.prefs().getInt("Update", 0));

		// Each tab's web view must have loaded its own start page from the assets.
		assertEquals("file:///android_asset/startBible.html", AppHost.lastUrl(((EUEBibleController) AppHost.tab(tabs, "bibel")).w));
		assertEquals("file:///android_asset/startBookmark.html", AppHost.lastUrl(((EUEBookmarkController) AppHost.tab(tabs, "bookmarks")).webView));
		assertEquals("file:///android_asset/startCloud.html", AppHost.lastUrl(((EUECloudController) AppHost.tab(tabs, "cloud")).webView));
		assertEquals("file:///android_asset/startCalendar.html", AppHost.lastUrl(((EUEReadingController) AppHost.tab(tabs, "reading")).w));

		// the Bible tab shows the reference in the header, the others the logo, also when visited again
		for (String tab : new String[] { "bibel", "bookmarks", "bibel", "cloud", "bibel", "reading" }) {
			AppHost.tab(tabs, tab);
			// The tab name is the assertion message, so a failure names the visit that broke it.
			assertEquals(tab, tab.equals("bibel") ? View.VISIBLE : View.INVISIBLE, tabs.findViewById(R.id.bibleRef).getVisibility());
			assertEquals(tab, tab.equals("bibel") ? View.INVISIBLE : View.VISIBLE, tabs.findViewById(R.id.logo).getVisibility());
		}
	}

	@Test
	public void olderInstallIsUpgraded() throws Exception {
		// The helper is built before the file is opened read-write, which needs the database file
		// to exist.
		new DataBaseHelper(AppHost.app());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("bibelwerk_eue.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE books SET regex='philemon' WHERE id=64");
		db.execSQL("UPDATE revidiert_verses SET text='alt' WHERE id=1");
		db.close();
		// Update 1 together with a different identifier marks an older install whose outdated
		// values the upgrade must replace.
		AppHost.prefs().edit().putString("appIdentifier", "EUEalt").putInt("Update", 1).commit();

		EUETabview tabs = AppHost.start(null);
		assertEquals(6, AppHost.prefs().getInt("Update", 0));
		assertEquals("2017-04-21", AppHost.prefs().getString("calendarExpires", null));
		assertEquals("(filemon|philemon|philemonbrief)", query("SELECT regex FROM books WHERE id=64"));
		// The restored verse contains "Anfang", which "alt" does not, so the search count of 1
		// proves the upgraded text is the one searched.
		assertEquals("Am Anfang schuf Gott Himmel und Erde.", query("SELECT text FROM revidiert_verses WHERE id=1"));
		assertEquals("1", new JSONObject(AppHost.app().analyzeBibleReferenceFromString(tabs, "Anfang", null, false)).getString("count"));
		// The upgrade's temporary database file, named as it stands, must be gone afterwards.
		assertFalse(new java.io.File(AppHost.app().getDatabasePath("bibelwerk_eue_upadate.sqlite").getPath()).exists());
	}

	@Test
	public void backAsksBeforeLeaving() {
		EUETabview tabs = AppHost.start(null);
		tabs.onBackPressed();
		// The first back press only opens a confirmation dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Diese App wirklich beenden?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the posted click handling before the check that the negative button started
		// nothing.
		AppHost.idle(0);
		assertNull(shadowOf(tabs).getNextStartedActivity());

		tabs.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		// The positive button sends the user to the home screen through an ACTION_MAIN intent with
		// CATEGORY_HOME.
		Intent home = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
