/*
 * Stand-in for Facebook's app events (an ad service, not here): activations are logged under the
 * tag Facebook and sent nowhere.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.d("Facebook", "activateApp");
	}

	public static void deactivateApp(Context context) {
		Log.d("Facebook", "deactivateApp");
	}
}
