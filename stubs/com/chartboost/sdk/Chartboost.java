/*
 * Stand-in for Chartboost's ads (an ad service, not here): the app id it starts with and each
 * lifecycle call are logged under the tag Chartboost; it shows no ads.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Log.d("Chartboost", "start " + appId);
	}

	public static void onCreate(Activity activity) {
		Log.d("Chartboost", "onCreate");
	}

	public static void onStart(Activity activity) {
		Log.d("Chartboost", "onStart");
	}

	public static void onResume(Activity activity) {
		Log.d("Chartboost", "onResume");
	}

	public static void onPause(Activity activity) {
		Log.d("Chartboost", "onPause");
	}

	public static void onStop(Activity activity) {
		Log.d("Chartboost", "onStop");
	}

	public static void onDestroy(Activity activity) {
		Log.d("Chartboost", "onDestroy");
	}
}
