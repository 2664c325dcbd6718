package com.solnonia.myplaysdk.business;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * The SDK's preferences file, chosen by MyplaySdk.checkPrefrenceFileName: the device id and which
 * assistive touch buttons were ever clicked.
 */
public class SdkData {
	private static SdkData instance;
	SharedPreferences prefs;

	public SdkData(Context context, String prefName) {
		prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		instance = this;
	}

	public static SdkData getInstance() {
		return instance;
	}

	public boolean isEverClicked(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setEverClicked(String key, boolean everClicked) {
		prefs.edit().putBoolean(key, everClicked).apply();
	}
}
