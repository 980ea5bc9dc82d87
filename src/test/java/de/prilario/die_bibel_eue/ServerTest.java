/*
 * Robolectric tests that start the app against a StubServer process, whose answer to calling home
 * carries the given JSON action list, and then check what the start left behind. The effects
 * checked are the stored reading plan, a message dialog shown only once, a verse correction that
 * search then finds, licences removed, and the fallback when no server answers. Each StubServer is
 * closed by try-with-resources, which destroys its process.
 */
package de.prilario.die_bibel_eue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calling home at the start, against the server's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/**
	 * Polls in 50 ms idle steps for up to 30 seconds, because the dialog appears only after the
	 * call home completes; on timeout it returns whatever is latest, possibly null.
	 */
	static AlertDialog awaitDialog() {
		long end = System.currentTimeMillis() + 30000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			AppHost.idle(50);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void okOpensTheTabsAndTheReadingPlanIsStored() throws Exception {
		// An empty action list means the answer only supplies the reading plan: 14 readings, with
		// its expires value copied into calendarExpires.
		try (StubServer server = new StubServer("[]")) {
			assertNotNull(AppHost.start(server.url));
			JSONObject plan = new JSONObject(AppHost.prefs().getString("calendar", "{}"));
			assertEquals(14, plan.getJSONArray("readings").length());
			assertEquals(plan.getString("expires"), AppHost.prefs().getString("calendarExpires", null));
			// requests() reads the process's error log, so the query string the app sent shows up
			// there.
			assertTrue(server.requests().contains("calendarExpires=2021-04-21"));
		}
	}

	@Test
	public void messageIsShownOnceThenTheStartGoesStraightOn() throws Exception {
		// V holds id, title and text; the id "7" is what ends up stored as lastMessage.
		try (StubServer server = new StubServer("[{\"DO\": \"message\", \"V\": [\"7\", \"Hinweis\", \"Eine neue Ausgabe ist da.\"]}]")) {
			EUESplashScreen splash = AppHost.splash(server.url);
			AlertDialog dialog = awaitDialog();
			assertEquals("Hinweis", shadowOf(dialog).getTitle().toString());
			// While the dialog is open the start waits, so no activity has been launched yet.
			assertNull(shadowOf(splash).getNextStartedActivity());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.idle(0);
			assertEquals(7, AppHost.prefs().getInt("lastMessage", 0));
			assertEquals(EUETabview.class.getName(), AppHost.next(splash).getComponent().getClassName());

			// Clearing the latest dialog lets the last assertion prove that the second start shows
			// none, since lastMessage is already 7.
			ShadowAlertDialog.reset();
			EUESplashScreen again = Robolectric.buildActivity(EUESplashScreen.class).setup().get();
			assertEquals(EUETabview.class.getName(), AppHost.next(again).getComponent().getClassName());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	@Test
	public void updateCorrectsAVerseThatTheSearchThenFinds() throws Exception {
		// One correction row for revidiert_verses.text at id 1, whose value holds HTML entities.
		String correction = "{\"table\": \"revidiert_verses\", \"column_name\": \"text\", \"column_id\": \"id\", \"row_id\": \"1\","
				+ " \"value\": \"Im Anfang schuf Gott den Himmel und die Erde &ndash; ber&uuml;hrend.\"}";
		try (StubServer server = new StubServer("[{\"DO\": \"update\", \"V\": [[" + correction + "]]}]")) {
			EUETabview tabs = AppHost.start(server.url);
			EUEBibleController bible = AppHost.tab(tabs, "bibel");
			((EUEBibleController.JavaScriptInterface) AppHost.bridge(bible.w)).search("berührend");
			// Element 1 of what AppHost.call records for the web view is parsed as the search
			// result JSON.
			JSONObject found = new JSONObject((String) AppHost.call(bible.w).get(1));
			assertEquals("1", found.getString("count"));
			// The entities come back decoded, &ndash; as – and &uuml; as ü, which is why the
			// search term "berührend" matches.
			assertEquals("Im Anfang schuf Gott den Himmel und die Erde – berührend.", found.getJSONArray("matches").getJSONObject(0).getString("text"));
		}
	}

	@Test
	public void licencesAreRemovedWhenTheServerGrantsNone() throws Exception {
		GlobalClass gs = AppHost.app();
		gs.addLicense("pro");
		gs.addLicense("account_registered");
		// The uid is planted so the test can see it reset.
		AppHost.prefs().edit().putString("uid", "ABCDEF").commit();
		try (StubServer server = new StubServer("[]")) {
			AppHost.start(server.url);
			assertFalse(gs.isLicensed("pro"));
			// The uid is blanked to "" rather than removed, since a missing key would yield the
			// default null.
			assertEquals("", AppHost.prefs().getString("uid", null));
		}
	}

	@Test
	public void whenTheServerCannotBeReachedATouchGoesOn() throws Exception {
		// Binding port 0 and closing again yields a local port nobody listens on, so the
		// connection fails quickly.
		ServerSocket free = new ServerSocket(0);
		free.close();
		EUESplashScreen splash = AppHost.splash("http://127.0.0.1:" + free.getLocalPort());
		long end = System.currentTimeMillis() + 30000;
		// A failed call home leaves the progress bar at 50 and waits for the user.
		while (splash.progressBar.getProgress() != 50 && System.currentTimeMillis() < end) {
			AppHost.idle(50);
		}
		assertEquals(50, splash.progressBar.getProgress());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// A single ACTION_DOWN at (10, 10) on the content view is enough to continue to the tabs.
		splash.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(EUETabview.class.getName(), AppHost.next(splash).getComponent().getClassName());
	}
}
