/*
 * Stand-in for Umeng's game analytics (an analytics service, not here): each call is logged under
 * the tag UMGameAgent and sends nothing.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {
	public static void setDebugMode(boolean debug) {
		Log.d("UMGameAgent", "setDebugMode " + debug);
	}

	public static void init(Context context) {
		Log.d("UMGameAgent", "init");
	}

	public static void onPause(Context context) {
		Log.d("UMGameAgent", "onPause");
	}

	public static void onResume(Context context) {
		Log.d("UMGameAgent", "onResume");
	}
}
