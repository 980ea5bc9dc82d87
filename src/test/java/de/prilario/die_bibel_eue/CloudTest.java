/*
 * Tests the cloud tab against a local StubServer, with any network call on the main thread refused
 * as a device would. Transfers therefore have to run on their own threads. The Before and After
 * methods install and restore the JVM-wide ProxySelector, so the refusal does not leak into other
 * tests. The tests cover the registration page and device activation, an upload and download round
 * trip that restores deleted rows, and the reply when there is no connection.
 */
package de.prilario.die_bibel_eue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.net.ProxySelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud tab; the tests begin behind the licence check, with pro (and an account) given. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * The single-verse bookmark that the round-trip test makes through the Bible page.
	 */
	static final String ID = "50_3_16.0-16.0";

	ProxySelector direct;

	@Before
	public void onDevice() {
		// The returned selector is kept so the After method can put it back.
		direct = AppHost.refuseNetworkOnMainThread();
	}

	@After
	public void restore() {
		ProxySelector.setDefault(direct);
	}

	static String account() {
		// The uid is the app identifier and an account name joined by "###", then encrypted.
		return TripleDES.encrypt(AppHost.app().getAppIdentifier() + "###konto1");
	}

	@Test
	public void withProAndNoAccountTheServersPageThenActivation() throws Exception {
		try (StubServer server = new StubServer("[]")) {
			EUETabview tabs = AppHost.start(server.url);
			AppHost.app().addLicense("pro");
			EUECloudController cloud = AppHost.tab(tabs, "cloud");
			// Without an account the app fetches the server's page itself and loads it as data.
			// The server has received a registration request.
			assertTrue(AppHost.data(cloud.webView).contains("nicht verf&uuml;gbar"));
			assertTrue(server.requests().contains("do_register=1&go_to=do_new_account"));

			String udid = account();
			// Following the activation link is caught by the WebViewClient, which stores the udid
			// as uid and switches to the active cloud page.
			shadowOf(cloud.webView).getWebViewClient().shouldOverrideUrlLoading(cloud.webView, server.url + "/?activate_device=1&udid=" + udid);
			assertEquals(udid, AppHost.prefs().getString("uid", null));
			assertEquals("file:///android_asset/startActiveCloud.html", AppHost.lastUrl(cloud.webView));
		}
	}

	@Test
	public void uploadAndDownloadKeepTheBookmarksAndRegisters() throws Exception {
		try (StubServer server = new StubServer("[]")) {
			EUETabview tabs = AppHost.start(server.url);
			AppHost.app().addLicense("pro");
			AppHost.prefs().edit().putString("uid", account()).commit();
			EUEBibleController bible = AppHost.tab(tabs, "bibel");
			EUECloudController cloud = AppHost.tab(tabs, "cloud");
			assertEquals("file:///android_asset/startActiveCloud.html", AppHost.lastUrl(cloud.webView));
			EUECloudController.JavaScriptInterface page = AppHost.bridge(cloud.webView);
			SQLiteAdapter db = new SQLiteAdapter(tabs);

			page.doDownload();
			AppHost.idle(0);
			// overlay fails unless progress shows while the download thread runs, then waits for
			// the thread and for the overlay to close.
			assertEquals(View.INVISIBLE, AppHost.overlay(tabs, cloud.threadDwl).getVisibility());
			assertEquals("1", AppHost.prefs().getString("lastStatus", null));
			// After a download the app starts EUETabview again.
			assertEquals(EUETabview.class.getName(), AppHost.next(tabs).getComponent().getClassName());

			AppHost.tab(tabs, "bibel");
			((EUEBibleController.JavaScriptInterface) AppHost.bridge(bible.w)).makeBookmark("50", "3", "16.0", "16.0");
			AppHost.tab(tabs, "cloud");
			page.doUpload();
			AppHost.idle(0);
			assertEquals(View.INVISIBLE, AppHost.overlay(tabs, cloud.threadUpl).getVisibility());
			assertTrue(server.requests().contains("do_upload=1"));

			// Deleting the bookmark and a register locally and downloading again brings both back,
			// and lastStatus then reads "2".
			db.deleteAssetForId(ID);
			db.deleteAssetForId("fach2");
			page.doDownload();
			AppHost.idle(0);
			assertEquals(View.INVISIBLE, AppHost.overlay(tabs, cloud.threadDwl).getVisibility());
			assertEquals("2", AppHost.prefs().getString("lastStatus", null));
			assertEquals(1, db.getAssetsFromDate(null, "bookmark", null, 0, null, null, null, ID).getCount());
			assertEquals(1, db.getAssetsFromDate(null, "register", null, 0, null, null, null, "fach2").getCount());
		}
	}

	@Test
	public void offlineTheCloudSaysSo() throws Exception {
		// The licence and uid are set before start, so the tab opens the active cloud page even
		// while offline.
		AppHost.app().addLicense("pro");
		AppHost.prefs().edit().putString("uid", account()).commit();
		EUETabview tabs = AppHost.start(null);
		EUECloudController cloud = AppHost.tab(tabs, "cloud");
		assertEquals("file:///android_asset/startActiveCloud.html", AppHost.lastUrl(cloud.webView));
		((EUECloudController.JavaScriptInterface) AppHost.bridge(cloud.webView)).doUpload();
		// Offline, an upload makes no request and only tells the page there is no connection.
		assertEquals("javascript:noConnection()", AppHost.lastUrl(cloud.webView));
	}
}
