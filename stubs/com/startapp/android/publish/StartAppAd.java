// Stand-in for the StartApp ad SDK's StartAppAd: an ad service that is not rebuilt here.
// It has only the members the app calls, shows no ad and uses no network.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {

	public StartAppAd(Context context) {
	}

	/**
	 * The body is empty here, while the StartApp SDK's showSplash puts a splash screen over the
	 * activity.
	 */
	public static void showSplash(Activity activity, Bundle savedInstanceState) {
	}

	public static void showSlider(Activity activity) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}

	public void showAd() {
	}

	public void loadAd() {
	}
}
