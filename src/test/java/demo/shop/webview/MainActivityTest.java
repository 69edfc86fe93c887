/*
 * Drives MainActivity through Robolectric with VIEW intents and checks four things: the shop URL
 * its WebView finally loads, the events a shadow of FirebaseAnalytics records, the AdWords
 * conversion log line, and which links the manifest routes to the activity. The open helper is the
 * shared path for the URL checks: it starts the activity, confirms the placeholder page, then
 * pumps the main looper until a real URL is loaded. The shadow's static event list is shared by
 * every test and emptied before each one.
 */
package demo.shop.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** Starts MainActivity as Android does; the shadow plays Google's analytics backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowAnalytics.class)
public class MainActivityTest {

	@Implements(FirebaseAnalytics.class)
	public static class ShadowAnalytics {
		/**
		 * Static because Robolectric creates the shadow instances itself, so the tests read this
		 * list directly; it keeps entries across tests unless cleared.
		 */
		static final List<String> events = new ArrayList<>();

		@Implementation
		protected void logEvent(String name, Bundle params) {
			// Stores only the event name and its url parameter, e.g. "deep_link_open url=/cart",
			// which is the form the deep-link test compares against.
			events.add(name + " url=" + params.getString("url"));
		}
	}

	@Before
	public void clearEvents() {
		ShadowAnalytics.events.clear();
	}

	private static String open(Uri data) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_VIEW, data);
		WebView webview = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.webview);
		// Until the tracking data is ready, the WebView is given inline data containing
		// "loading..." rather than a URL.
		assertTrue(shadowOf(webview).getLastLoadData().data.contains("loading..."));
		long deadline = System.currentTimeMillis() + 10000;
		// The real URL is loaded later from a message posted to the main looper, so the loop idles
		// that looper every 10 ms for up to 10 s; on timeout the returned URL is null and the
		// caller's assertion fails.
		while (shadowOf(webview).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(webview).getLastLoadedUrl();
	}

	@Test
	public void directOpenLoadsShopWithTrackingParameters() throws Exception {
		String url = open(null);
		assertTrue(url, url.startsWith("https://shop.example.com/?"));
		for (String param : new String[] {"bundleid=demo.shop.webview&", "appversion=1&", "osversion=", "sdkversion=35&", "referrer=null&", "idtype=", "lat="}) {
			assertTrue(url + " lacks " + param, url.contains(param));
		}
		assertTrue(url, url.contains("rdid=") || url.contains("muid="));
		assertTrue(ShadowAnalytics.events.isEmpty());
		assertEquals("conversion id=123456789 label=demoLabel value=0 repeatable=false",
				ShadowLog.getLogsForTag("AdWordsConversion").get(0).msg);
	}

	@Test
	public void deepLinksReplaceThePathOnlyForOwnSchemeOrShopDomain() throws Exception {
		assertTrue(open(Uri.parse("demoshop://any/sale/a%20b?x=1")).startsWith("https://shop.example.com/sale/a%20b?"));
		assertTrue(open(Uri.parse("HTTP://Shop.Example.COM/cart")).startsWith("https://shop.example.com/cart?"));
		// A host outside the shop domain falls back to the site root and, as the next assertion
		// shows, records no deep_link_open event.
		assertTrue(open(Uri.parse("https://other.example.org/cart")).startsWith("https://shop.example.com/?"));
		assertEquals(List.of("deep_link_open url=/sale/a%20b", "deep_link_open url=/cart"), ShadowAnalytics.events);

		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		for (String link : new String[] {"demoshop://any/sale", "http://shop.example.com/cart", "https://shop.example.com/cart"}) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
			assertEquals(link, MainActivity.class.getName(), pm.resolveActivity(view, 0).activityInfo.name);
		}
	}

	@Test
	public void packageDeclaresTheC2dPermission() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		assertEquals("demo.shop.webview", pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
	}
}
