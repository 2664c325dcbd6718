package com.solnonia.myplaysdk.util;

import android.content.Context;

/*
 * Looks up the app's resource ids by name, so the SDK's code needs no R of the app that holds it.
 */
public class ResUtil {
	private Context context;

	public ResUtil(Context context) {
		this.context = context;
	}

	private int getIdentifier(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public int getStringId(String name) {
		return getIdentifier(name, "string");
	}

	public int getLayoutId(String name) {
		return getIdentifier(name, "layout");
	}

	public int getId(String name) {
		return getIdentifier(name, "id");
	}

	public int getDrawableId(String name) {
		return getIdentifier(name, "drawable");
	}
}
