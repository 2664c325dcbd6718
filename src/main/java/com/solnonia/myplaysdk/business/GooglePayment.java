package com.solnonia.myplaysdk.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.android.vending.billing.InAppBilling;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The "GPCC" payment: Google Play's purchase screen starts for a result with request code 6; the
 * result comes back through onActivityResult to onResultAsync, where a paid purchase is verified
 * by the myplay server. The handler is told 4 (success) or 5 (failure), with the message.
 */
public class GooglePayment {
	private Activity activity;
	private Handler handler;
	private InAppBilling billing;
	private String serverId, roleId;

	public GooglePayment(Activity activity) {
		this.activity = activity;
		billing = new InAppBilling(activity);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void payment(String productId, String serverId, String roleId) {
		this.serverId = serverId;
		this.roleId = roleId;
		activity.startActivityForResult(billing.getBuyIntent(productId, LoginInfo.getPgid()), 6);
	}

	public void onResultAsync(final Intent data) {
		MyplaySdk.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
				if (data.getIntExtra("RESPONSE_CODE", 1) != 0 || purchase == null) {
					report(5, "Google付款未完成");
					return;
				}
				try {
					String productId = new JSONObject(purchase).getString("productId");
					JSONObject result = MyplayService.getInstance().order("GPCC", productId, serverId, roleId, purchase);
					report("-100".equals(result.optString("RETURN_CODE")) ? 4 : 5, result.optString("RETURN_MSG"));
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					report(5, "-802.連線逾時");
				}
			}
		});
	}

	private void report(int what, String message) {
		handler.sendMessage(Message.obtain(handler, what, message));
	}

	public void unbindBillingService() {
		billing.unbind();
	}
}
