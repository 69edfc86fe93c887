/*
 * Shows a shop website in a full-screen WebView with tracking parameters added to its URL.
 * onCreate shows an inline splash page, takes an optional deep link to set the page path, reports
 * to AdWords, and starts a thread that gathers the parameters. That thread's message to handler
 * triggers loadWebPage, which loads the final URL and, when tracking is possible, sends the
 * first-open Floodlight ping. parseURL runs before the thread starts, so path is settled before
 * the URL is built.
 */
package demo.shop.webview;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;

import demo.shop.webview.util.FloodlightUtil;
import demo.shop.webview.util.TrackingParameterUtil;

import java.util.Map;

public class MainActivity extends AppCompatActivity  {

	private static final String LOG_TAG = "demoapp";
	private WebView webview;
	/**
	 * Page path after the domain; it stays "/" unless parseURL accepts a deep link.
	 */
	private String path = "/";
	private FirebaseAnalytics fba;

	/**
	 * Message code the tracking runnable sends after each gathering attempt, whether or not an id
	 * was found.
	 */
	public static final int SET_TRACKING_PARAMETER_SECCESSFULLY = 1;

	/**
	 * Built during field setup on the main thread, so messages are handled there and loadWebPage
	 * may touch the WebView; other message codes are ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_TRACKING_PARAMETER_SECCESSFULLY:
					loadWebPage();
					break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "Start to init MainActivity");
		setContentView(R.layout.activity_main);
		webview = findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);


		// A plain WebViewClient keeps link navigation inside this WebView rather than opening a
		// browser.
		webview.setWebViewClient(new WebViewClient());

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}

		fba = FirebaseAnalytics.getInstance(this);
		// show a splash page until the tracking parameters are ready
		webview.loadData(getSplashPage(), "text/html", "UTF-8");

		// Runs before the tracking thread starts, so path is set before getFinalUrl reads it.
		parseURL(getIntent().getData());

		// activate the conversion report
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
				getString(R.string.adwords_tracking_conv_id),
				getString(R.string.adwords_tracking_conv_label),
				"0",
				false);
		// activate app open attribution
		AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), getString(R.string.adwords_tracking_conv_id));
		// The runnable does blocking id lookups, so it runs on its own thread and reports back
		// through handler.
		new Thread(TrackingParameterUtil.getTrackingReady(getApplicationContext(),handler)).start();

	}

	//after get tracking parameter, need to set final url and fire floodlight pixel.
	private void loadWebPage(){
		webview.loadUrl(getFinalUrl());
		Map<String,String> params = TrackingParameterUtil.getData();
		if(TrackingParameterUtil.isTrackable()) {
			// In DONE state rdid or muid is non-null, so id is the advertising id when present and
			// otherwise the hashed Android id.
			String id = params.get("rdid");
			if (id == null) {
				id = params.get("muid");
			}
			FloodlightUtil.sendPing(
					id,
					this.getApplicationContext().getFilesDir());
		}
	}


	private String getFinalUrl(){
		StringBuilder s =new StringBuilder(getBaseUrl());
		if(TrackingParameterUtil.isTrackable()){
			Log.v(LOG_TAG, "Have ID, in tracking mode");
			Map<String,String>  params = TrackingParameterUtil.getData();
			// Picks the separator from the base URL, e.g. "/shop?a=1" gets "&" and "/" gets "?".
			// Every pair is followed by "&", so the URL ends with "&", and the pair order follows
			// the HashMap. Values are percent-encoded; a null value stays the text "null".
			s.append( getBaseUrl().contains("?") ? "&" :"?");
			for(Map.Entry<String,String> entry: params.entrySet()){
				s.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
			}
		}
		String realUrl = s.toString();
		Log.v(LOG_TAG, "Final URL: " + realUrl);
		return realUrl;
	}

	private String getBaseUrl(){
		// support deeplink to change base url;
		return getString(R.string.shop_protocol) + "://" + getString(R.string.shop_domain) + path;
	}

	/**
	 * Accepts the custom deep-link scheme with any host, or a scheme starting with http whose host
	 * matches the shop domain, ignoring case. Only then is path replaced by the link's encoded
	 * path and a deep_link_open event logged with it; any other link logs a warning and keeps the
	 * old path.
	 */
	private void parseURL(Uri uri) {
		if (uri != null) {
			Log.v(LOG_TAG, "Open by deeplink:" + uri.toString());
			String schema = uri.getScheme().toLowerCase();
			if (schema.equalsIgnoreCase(getString(R.string.deeplink_schema))  || (schema.startsWith("http") && uri.getHost().equalsIgnoreCase(getString(R.string.shop_domain)))) {
				path = uri.getEncodedPath();
				Log.v(LOG_TAG, "Get deeplink path: " + path);

				Bundle params = new Bundle();
				params.putString("url", path);
				fba.logEvent("deep_link_open", params);

			} else {
				Log.w(LOG_TAG, "Unknow deeplink URL: " + uri.toString());
			}
		} else {
			Log.v(LOG_TAG, "Direct open Activity");
		}
	}

	private String getSplashPage() {
		return "<html><head><style>body {background-color:#0098c6;}h1,p{color:white;text-align:center;}</style><title></title></head><body><h1><br/><br/><br/>Chilli Crab<h1><p>loading...</p></body></html>";
	}

}
