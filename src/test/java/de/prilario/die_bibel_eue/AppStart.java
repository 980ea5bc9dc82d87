package de.prilario.die_bibel_eue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric, its host here. It starts EUESplashScreen, offline unless
 * -Dserver names the server (python3 stubs/server.py), follows it into EUETabview and prints what
 * each tab's page shows and gets from Java. Not part of the test run:
 * mvn -q test -Dtest=AppStart [-Dserver=http://127.0.0.1:8765]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		EUETabview tabs = AppHost.start(System.getProperty("server"));
		EUEBibleController bible = AppHost.tab(tabs, "bibel");
		show("bibel", bible.w, () -> bible.new JavaScriptInterface().getIndex());
		EUEBookmarkController bookmarks = AppHost.tab(tabs, "bookmarks");
		show("bookmarks", bookmarks.webView, () -> ((EUEBookmarkController.JavaScriptInterface) AppHost.bridge(bookmarks.webView)).getBookmarks());
		show("cloud", ((EUECloudController) AppHost.tab(tabs, "cloud")).webView, null);
		EUEReadingController reading = AppHost.tab(tabs, "reading");
		show("reading", reading.w, () -> ((EUEReadingController.JavaScriptInterface) AppHost.bridge(reading.w)).calendarStart());
	}

	/** Prints the page a tab loaded and what Java sends it when the page calls in on load. */
	static void show(String tab, WebView webView, Runnable onLoad) {
		System.out.println("== " + tab + " shows " + AppHost.lastUrl(webView));
		if (onLoad != null) {
			onLoad.run();
			String sent = AppHost.lastUrl(webView);
			System.out.println("   and gets " + (sent.length() > 300 ? sent.substring(0, 300) + "..." : sent));
		}
	}
}
