// Stand-in for the StartApp ad SDK's StartAppSDK: an ad service that is not rebuilt here.
// It has only the member the app calls and does nothing.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {

	/**
	 * This stub ignores the ids and the returnAds flag, while the StartApp SDK's init registers
	 * the app with them.
	 */
	public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
	}
}
