/*
 * Stand-in for the AdWords conversion tracking SDK, which no registry serves. It is an ad
 * service, so it sends nothing and only logs that usage reporting would start.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsAutomatedUsageReporter {

	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
		Log.i("AdWordsConversion", "automated usage reporting for conversion id=" + conversionId);
	}
}
