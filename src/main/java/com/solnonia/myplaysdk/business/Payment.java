package com.solnonia.myplaysdk.business;

import org.json.JSONObject;

/*
 * A way to pay for a product ("GPCC" Google, "MATCH", or an IPS page); a disabled one carries the
 * message to show.
 */
public class Payment {
	private String id;
	private String name;
	private boolean status;
	private String statusDes;

	public Payment(JSONObject jo) {
		id = jo.optString("PAYMENT_ID");
		name = jo.optString("PAYMENT_NAME");
		status = jo.optBoolean("STATUS");
		statusDes = jo.optString("STATUS_DES");
	}

	public String getId() {
		return id;
	}

	public boolean isStatus() {
		return status;
	}

	public String getStatusDes() {
		return statusDes;
	}

	@Override
	public String toString() {
		return name;
	}
}
