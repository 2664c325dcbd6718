/*
 * Stand-in for Facebook's SDK (an ad and sign-in service, not here): initialising is logged under
 * the tag Facebook.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
	public static void sdkInitialize(Context context) {
		Log.d("Facebook", "sdkInitialize");
	}
}
