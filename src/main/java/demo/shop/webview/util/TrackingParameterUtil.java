/*
 * Gathers tracking parameters once per process into one shared map held by the singleton holder.
 * On its first run, the runnable from getTrackingReady stores app, OS and SDK details. It then
 * stores either the advertising id with a limit-ad-tracking flag, or a hashed ANDROID_ID, and sets
 * the status to DONE or UNFULFILLED. Later runs skip gathering. Every run ends by messaging the
 * given handler, after which isTrackable and getData expose the outcome; getData hands back the
 * map field itself.
 */
package demo.shop.webview.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import demo.shop.webview.MainActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

//a helper class to store Tracking variables and ensure the thread safe
public class TrackingParameterUtil {
	/**
	 * Single instance whose data map and status every static method shares.
	 */
	private static final TrackingParameterUtil holder = new TrackingParameterUtil();
	private static final String LOG_TAG = "demoapp.idutil";

	public static boolean isTrackable(){
		return holder.status == Status.DONE;
	}
	public static Map<String,String> getData(){
		return holder.data;
	}
	private TrackingParameterUtil(){}

	private Map<String,String> data = new HashMap<String,String>();
	/**
	 * NEW until the first gathering run finishes. The run then sets DONE when rdid or muid holds a
	 * non-null value, and UNFULFILLED otherwise; nothing in this class sets it back to NEW.
	 */
	public enum Status{
		NEW, DONE, UNFULFILLED
	}
	private Status status = Status.NEW;

	public static Runnable getTrackingReady(final Context context,final Handler handler) {
		return new Runnable() {

			@Override
			public void run() {

				Map<String,String> params = holder.data;


				synchronized (holder.status) {
					if (holder.status == Status.NEW) {
						Log.v(LOG_TAG, "Start to get tracking parameters.");
						initParameters(context, params);
						// lat stays 0 when the advertising id lookup fails. The finally block
						// stores it in every case, as "1" when the user limits ad tracking.
						int lat = 0;
						try {
							String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
							lat = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled()? 1 : 0;
							// A null id is still stored here, leaving muid unset, so the status
							// below becomes UNFULFILLED.
							params.put("rdid", id);
							params.put("idtype", "advertisingid");
							Log.v(LOG_TAG, "Adid is: " + id);
						} catch (Exception e) { // catch all exception and use android_id as backup
							String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
							id = getBase64Md5Encode(id);
							params.put("muid", id);
							params.put("idtype", "ssaid");
							Log.v(LOG_TAG, "There is no ADID. And SSAID is: " + id);
						}finally{
							params.put("lat",String.valueOf(lat));
						}
						// The ANDROID_ID path always stores a non-null muid (the hash, the raw id
						// or "null"), so UNFULFILLED arises only from a null advertising id.
						if (params.get("rdid") == null && params.get("muid") == null) {
							holder.status = Status.UNFULFILLED;
						} else {
							holder.status = Status.DONE;
						}

						Log.v(LOG_TAG, "After try to get tracking parameters: " + String.valueOf(holder.status));
					} else{
						Log.v(LOG_TAG, "Already get parameters.");
					}
				}
				//notify the handler so it loads the web page
				Log.v(LOG_TAG,"Finally start to send back message");
				// Sent outside the synchronized block on every run, so the page loads even when no
				// id was found.
				Message message = new Message();
				message.what = MainActivity.SET_TRACKING_PARAMETER_SECCESSFULLY;
				handler.sendMessage(message);
			}
		};
	}

	private static void initParameters(Context context, Map<String,String> params){
		params.put("bundleid", context.getPackageName());
		params.put("appversion", getAppVersion(context));
		params.put("osversion", String.valueOf(Build.VERSION.RELEASE));
		params.put("sdkversion", String.valueOf(Build.VERSION.SDK_INT));
		params.put("referrer", null);
	}

	/**
	 * Returns versionCode as text, or "0" when the package is not found; versionName is only
	 * logged.
	 */
	private static String getAppVersion(Context context){
		int version = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionCode;
			Log.v(LOG_TAG,"app version: " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return String.valueOf(version);

	}

	private static String getBase64Md5Encode(String androidId) {
		String result = androidId;

		// A null id becomes the literal "null". Otherwise the 16-byte MD5 digest becomes 22 Base64
		// characters with no "=" padding and no line break.
		if( androidId == null ) {
			result = "null";
		} else {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(androidId.getBytes());
				byte[] hash = digest.digest();
				result = Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP);
			} catch ( NoSuchAlgorithmException e ) {
				// If MD5 is unavailable, the raw ANDROID_ID is returned unhashed.
				e.printStackTrace();
			}
		}

		return result;
	}

}
