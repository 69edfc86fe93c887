/*
 * Tests how TrackingParameterUtil gathers its tracking parameters map: when Play services answer
 * it stores the advertising id, otherwise a hash of ANDROID_ID, plus app and OS details. The util
 * keeps process-wide state, so each test first resets its status to NEW and clears its data by
 * reflection. gather runs the Runnable from getTrackingReady on a thread, then drains the main
 * looper so the handler's messages land in the messages list.
 */
package demo.shop.webview.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import demo.shop.webview.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class TrackingParameterUtilTest {

	/** Plays Google Play services, which hands out the advertising id. */
	@Implements(AdvertisingIdClient.class)
	public static class ShadowPlayServices {
		@Implementation
		protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
			// The second argument is the limit-ad-tracking flag, which the util reports as lat=1.
			return new AdvertisingIdClient.Info("ad-id-1", true);
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Integer> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	/** The util is a process-wide singleton: each case starts it anew. */
	@Before
	public void resetHolder() throws Exception {
		Field holder = TrackingParameterUtil.class.getDeclaredField("holder");
		Field status = TrackingParameterUtil.class.getDeclaredField("status");
		holder.setAccessible(true);
		status.setAccessible(true);
		status.set(holder.get(null), TrackingParameterUtil.Status.NEW);
		TrackingParameterUtil.getData().clear();
	}

	private Map<String, String> gather() throws InterruptedException {
		// The join is bounded at 10 s; idling the main looper afterwards delivers whatever the
		// runnable posted to the handler.
		Thread thread = new Thread(TrackingParameterUtil.getTrackingReady(context, handler));
		thread.start();
		thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return TrackingParameterUtil.getData();
	}

	@Test
	@Config(shadows = ShadowPlayServices.class)
	public void advertisingIdIsUsedWhenPlayServicesAnswer() throws Exception {
		Map<String, String> data = gather();
		assertEquals("ad-id-1", data.get("rdid"));
		assertEquals("advertisingid", data.get("idtype"));
		assertEquals("1", data.get("lat"));
		assertEquals("demo.shop.webview", data.get("bundleid"));
		assertEquals("1", data.get("appversion"));
		assertEquals("35", data.get("sdkversion"));
		assertTrue(data.containsKey("osversion") && data.containsKey("referrer"));
		assertTrue(TrackingParameterUtil.isTrackable());
		assertEquals(List.of(MainActivity.SET_TRACKING_PARAMETER_SECCESSFULLY), messages);
	}

	@Test
	public void androidIdHashIsUsedWhenTheLookupThrowsAndGatheredOnce() throws Exception {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
		// No shadow is installed here, so the advertising id lookup fails and the util falls back
		// to the hashed ANDROID_ID with idtype ssaid and lat=0.
		Map<String, String> data = gather();
		// Base64 of MD5("android-id-1"): 22 characters, no padding, no line break.
		assertEquals("54aSpaTC4wYB2iby/KxMnw", data.get("muid"));
		assertEquals("ssaid", data.get("idtype"));
		assertEquals("0", data.get("lat"));

		// Changing ANDROID_ID without resetting the status must not change muid, which shows the
		// id is gathered only once; the handler is still messaged on each call, giving two
		// messages.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-2");
		assertEquals("54aSpaTC4wYB2iby/KxMnw", gather().get("muid"));
		assertEquals(2, messages.size());
	}
}
