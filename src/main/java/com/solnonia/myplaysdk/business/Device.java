/*
 * Static device facts for the SDK: a Context that must be set before isConnected or
 * MyplayService.init use it, the game id, and a device id kept in SdkData's preferences, which
 * need an SdkData built first.
 */
package com.solnonia.myplaysdk.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

public class Device {
	public static Context context;
	private static String gameId;

	public static String getGameId() {
		return gameId;
	}

	public static void setGameId(String gameId) {
		Device.gameId = gameId;
	}

	/**
	 * Made once and kept under "deviceId" in the SDK's preferences, where checkPrefrenceFileName
	 * looks for it.
	 */
	public static String getDeviceId() {
		// getInstance is null until an SdkData has been constructed, so this line then throws.
		SharedPreferences prefs = SdkData.getInstance().prefs;
		String deviceId = prefs.getString("deviceId", null);
		if (deviceId == null) {
			// A random UUID made on first use; every later call, in this run or after a restart,
			// reads back the stored one.
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("deviceId", deviceId).apply();
		}
		return deviceId;
	}

	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no active network, so that counts as not
		// connected.
		return info != null && info.isConnected();
	}
}
