/*
 * Sends a one-time install ping. sendPing starts a thread that looks for a lock file in the given
 * directory. If the file is absent, the thread fills the template with an MD5 of the upper-cased
 * id and a random number and issues an HTTP GET. Only an HTTP 200 reply counts as success, and
 * only then is the lock file created, so a failed ping is tried again on a later open.
 */
package demo.shop.webview.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class FloodlightUtil {

	/**
	 * Exclusive upper bound for the ord value, so it ranges from 0 to 999999999.
	 */
	private final static int randCeiling = 1000000000;
	private final static String InstallFLTemplate = "http://ad.doubleclick.net/ddm/activity/src=SRC_ID;cat=CAT_ID;type=TYPE_ID;dc_muid=MD5_HASH;ord=RANDOM_NUM";
	/**
	 * Marker file whose existence means the install ping has already succeeded.
	 */
	public final static String FIRSTOPEN_LOCK = "firstopen.lock";
	public final static String INFO_LOG_TAG = "demoapp.floodlight";
	public final static String ERR_LOG_TAG = "Error in the demoapp";

	/**
	 * A null id only logs and sends nothing. Otherwise the lock check and the ping run on a new
	 * thread, so the caller returns at once and the network call stays off the calling thread.
	 */
	public static void sendPing(final String id,final File filePath){
		if (id == null) {
			Log.v(ERR_LOG_TAG, "There is no id: " + id);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					File lockFile = new File(filePath, FIRSTOPEN_LOCK);
					if (!lockFile.exists()) {
						if (!fireFLDPixel(id, InstallFLTemplate)) {
							Log.d(INFO_LOG_TAG, "Failed to fire floodlight pixel");
						} else {
							try {
								// The lock is created only after a successful ping. If creating it
								// fails, the stack trace is printed and the next launch pings
								// again.
								lockFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						Log.d(INFO_LOG_TAG, "This is not first open");
					}
				}

			}).start();
		}
	}

	/**
	 * Returns 32 lowercase hex digits. BigInteger drops leading zero bytes, and %032x pads them
	 * back, so a digest starting 0x0a still gives "0a...".
	 */
	private static String buildMD5(final String payload) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		MessageDigest md5Builder = MessageDigest.getInstance("md5");
		//md5 is taken from the upper case string, encoded as utf-8
		md5Builder.update(payload.toUpperCase().getBytes("utf-8"));
		byte[] md5Rst = md5Builder.digest();
		return String.format("%032x", new BigInteger(1, md5Rst));
	}

	private static boolean fireFLDPixel(final String id,final String flTemplate) {
		//1. get MD5 hash of the id
		String md5Id = null;
		try {
			// Upper-casing here and again in buildMD5 gives the same text, so ids that differ only
			// in case hash the same.
			md5Id = buildMD5(id.toUpperCase());
		} catch (NoSuchAlgorithmException e) {
			Log.d(ERR_LOG_TAG,"Failed to build md5 string of Adid");
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.d(ERR_LOG_TAG,"Failed to get byte from payload");
			return false;
		}
		//2. get random number
		int ranInt = new Random().nextInt(randCeiling);
		//3. replace the template
		String flURL=flTemplate.replaceAll("MD5_HASH", md5Id);
		flURL = flURL.replaceAll("RANDOM_NUM", ranInt+"");
		Log.d("Adid floodlight", flURL);
		//4. get/ping the url
		if(!getPixel(flURL)) {
			Log.d(ERR_LOG_TAG,"Failed to send pixel");
			return false;
		}
		return true;
	}

	/**
	 * Returns true only for response code 200. Any other code, or an exception while building the
	 * URL, setting the method or connecting, gives false.
	 */
	private static boolean getPixel(String strURL){
		boolean success = true;
		try {
			URL url = new URL(strURL);			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			int returnCode = conn.getResponseCode();
			if ( HttpURLConnection.HTTP_OK == returnCode ) {
				Log.d(INFO_LOG_TAG,"Successfully firing the pixel\n"+strURL);
			}else{
				success = false;
				Log.d(ERR_LOG_TAG,"Failed to firing the pixel");
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			success = false;
			Log.d(ERR_LOG_TAG,"Failed to create the URL");
		} catch (ProtocolException e) {
			success = false;
			Log.d(ERR_LOG_TAG,"Failed to set http method");
		} catch (IOException e) {
			success = false;
			Log.d(ERR_LOG_TAG,"Failed to open http connection");   
		}
		return success;
	}
}
