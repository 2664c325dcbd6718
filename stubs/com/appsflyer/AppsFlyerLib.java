/*
 * Stand-in for AppsFlyer's tracking (an ad attribution service, not here): keeps the key and user
 * id it is given and logs each event under the tag AppsFlyer; it sends nothing.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	private static String key, customerUserId;

	public static void setAppsFlyerKey(String appsFlyerKey) {
		key = appsFlyerKey;
	}

	public static void setCustomerUserId(String userId) {
		customerUserId = userId;
	}

	public static void sendTracking(Context context) {
		sendTrackingWithEvent(context, "install", "");
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.d("AppsFlyer", eventName + " " + eventValue + " key=" + key + " user=" + customerUserId);
	}
}
