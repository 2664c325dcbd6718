/*
 * Stand-in for Google Play in-app billing (the Play store is not here). getBuyIntent is the
 * intent that opens the store's purchase screen; answer is what that screen hands back: unpaid
 * (RESPONSE_CODE 1, no purchase). Only a test may set paid, and then the answer is a purchase of
 * the asked product as JSON in INAPP_PURCHASE_DATA.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
	private static boolean paid = false;
	private Context context;

	public InAppBilling(Context context) {
		this.context = context;
	}

	public Intent getBuyIntent(String sku, String developerPayload) {
		return new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", context.getPackageName()).putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload);
	}

	public static Intent answer(Intent buyIntent) throws JSONException {
		Intent data = new Intent();
		if (!paid) {
			return data.putExtra("RESPONSE_CODE", 1);
		}
		JSONObject purchase = new JSONObject().put("packageName", buyIntent.getStringExtra("packageName"))
				.put("productId", buyIntent.getStringExtra("sku"))
				.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
				.put("purchaseToken", UUID.randomUUID().toString());
		return data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
	}

	public void unbind() {
		Log.d("InAppBilling", "unbind");
	}
}
