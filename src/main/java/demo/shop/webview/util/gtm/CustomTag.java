package demo.shop.webview.util.gtm;

import android.util.Log;

import com.google.android.gms.tagmanager.CustomTagProvider;

import java.util.Map;

/**
 * Tag Manager calls execute whenever a container tag naming this class fires.
 */
public class CustomTag implements CustomTagProvider {
    private static final String LOG_TAG = "demoapp.tag";

    // this tag will print all the parameters that were set in the container
    @Override
    public void execute(Map<String, Object> map) {
        Log.d(LOG_TAG, "Fire a custom tag");
        // An empty map logs only the start and end lines; entry order follows the map.
        for (Map.Entry<String, Object> e: map.entrySet()) {
            Log.d(LOG_TAG, e.getKey() + " = " + e.getValue());
        }
    Log.d(LOG_TAG, "End of fire a custom tag");
    }
}
