package de.prilario.die_bibel_eue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a device does for the app and Robolectric does not: the network state, the cookie manager
 * that a WebView sets up, the refusal of network calls on the main thread, running the activity that
 * another one starts, and the pages' JavaScript, whose calls into "Android" are made here and whose
 * calls from Java are read back.
 */
public class AppHost {

	/** Refuses a network call on the main thread, as a device does; returns the selector to restore. */
	static ProxySelector refuseNetworkOnMainThread() {
		final ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					throw new NetworkOnMainThreadException();
				}
				return direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				direct.connectFailed(uri, address, e);
			}
		});
		return direct;
	}

	static GlobalClass app() {
		return (GlobalClass) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void offline() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Starts the splash screen, offline unless a server address is given. */
	static EUESplashScreen splash(String server) {
		if (server == null) {
			offline();
		} else {
			prefs().edit().putString("server", server).commit();
		}
		CookieSyncManager.createInstance(app());
		return Robolectric.buildActivity(EUESplashScreen.class).setup().get();
	}

	/** Starts the app and follows it into its tabs. */
	static EUETabview start(String server) {
		return follow(splash(server), EUETabview.class);
	}

	static <T extends Activity> T follow(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, next(from)).setup().get();
	}

	/** Waits for the activity that from starts, on whichever thread it starts it. */
	static Intent next(Activity from) {
		long end = System.currentTimeMillis() + 30000;
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no activity started by " + from);
			}
			idle(100);
		}
		return intent;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T tab(EUETabview tabs, String tag) {
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		idle(0);
		return (T) tabs.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@SuppressWarnings("unchecked")
	static <T> T bridge(WebView webView) {
		return (T) shadowOf(webView).getJavascriptInterface("Android");
	}

	static String lastUrl(WebView webView) {
		idle(0);
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Waits for the page that the app fetched itself and gave its WebView as data. */
	static String data(WebView webView) {
		long end = System.currentTimeMillis() + 30000;
		while (shadowOf(webView).getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
			idle(20);
		}
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** The page function that Java called last, followed by its arguments. */
	static List<Object> call(WebView webView) throws JSONException {
		String url = lastUrl(webView);
		List<Object> call = new ArrayList<Object>();
		call.add(url.substring("javascript:".length(), url.indexOf('(')));
		JSONTokener args = new JSONTokener(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
		for (char next = ','; next == ','; next = args.nextClean()) {
			call.add(args.nextValue());
		}
		return call;
	}

	/** Waits for a transfer (if it runs on a thread of its own) and for the progress overlay to close. */
	static View overlay(EUETabview tabs, Thread transfer) throws InterruptedException {
		idle(200);
		View overlay = ((progressBarController) tabs.getSupportFragmentManager().findFragmentById(R.id.loading_progress_fragment_container)).v;
		if (transfer != null) {
			for (int i = 0; i < 40 && overlay.getVisibility() != View.VISIBLE && transfer.isAlive(); i++) {
				idle(20);
			}
			if (overlay.getVisibility() != View.VISIBLE) {
				throw new AssertionError("no progress shown while the transfer runs");
			}
			transfer.join(30000);
		}
		long end = System.currentTimeMillis() + 10000;
		while (app().getProgressBar() != 0 && System.currentTimeMillis() < end) {
			idle(20);
		}
		idle(100);
		return overlay;
	}
}
