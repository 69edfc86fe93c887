/*
 * Stand-in for the AdWords conversion tracking SDK, which no registry serves. It is an ad
 * service, so it sends nothing and only logs the conversion it would report.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

	public static void reportWithConversionId(Context context, String conversionId, String label,
			String value, boolean isRepeatable) {
		Log.i("AdWordsConversion", "conversion id=" + conversionId + " label=" + label
				+ " value=" + value + " repeatable=" + isRepeatable);
	}
}
