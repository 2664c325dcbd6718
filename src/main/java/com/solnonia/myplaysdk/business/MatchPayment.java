/*
 * Orders a product with the MATCH payment on a worker thread, then reports on the UI thread. Only
 * the RETURN_CODE "-100" counts as success; the server's RETURN_MSG goes with either outcome. A
 * network or JSON failure becomes a fixed timeout message.
 */
package com.solnonia.myplaysdk.business;

import android.app.Activity;

import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The "MATCH" payment: an order on the myplay server, reported on the UI thread through
 * MyplaySdk's onDealSuccess or onDealFail.
 */
public class MatchPayment {
	/**
	 * One instance is shared; only its activity changes.
	 */
	private static MatchPayment instance;
	private Activity activity;

	public static MatchPayment getInstance(Activity activity) {
		if (instance == null) {
			instance = new MatchPayment();
		}
		// Overwritten on every call, so the UI callback runs on the most recent caller's activity,
		// even for a payment started earlier.
		instance.activity = activity;
		return instance;
	}

	public void payment(final String productId, final String serverId, final String roleId) {
		MyplaySdk.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				String message;
				try {
					JSONObject result = MyplayService.getInstance().order("MATCH", productId, serverId, roleId, "");
					success = "-100".equals(result.optString("RETURN_CODE"));
					message = result.optString("RETURN_MSG");
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					message = "-802.連線逾時";
				}
				// Copied into finals because the inner Runnable can only capture effectively final
				// locals.
				final boolean dealt = success;
				final String resultMsg = message;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dealt) {
							MyplaySdk.getInstance().onDealSuccess(resultMsg);
						} else {
							MyplaySdk.getInstance().onDealFail(resultMsg);
						}
					}
				});
			}
		});
	}
}
