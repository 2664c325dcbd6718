/*
 * Stand-in for FreeMyCard's reward missions (a reward service, not here): no service can be
 * reached, so every submission reports connectFailure.
 */
package com.freemycard;

import android.app.Activity;
import android.util.Log;

public class FreeMyCard {
	private static boolean debugLog;

	public static void Initialize(Activity activity, boolean enableDebugLog) {
		debugLog = enableDebugLog;
	}

	public static class Connect {
		public static void SubmitMissionComplete(Activity activity, String missionKey, String securityKey,
				FreeMyCardNotifier notifier) {
			if (debugLog) {
				Log.d("FreeMyCard", "mission " + missionKey + " submitted, no service to reach");
			}
			notifier.connectFailure();
		}
	}
}
