package com.solnonia.myplaysdk.business;

import org.json.JSONObject;

/*
 * A game card of the server's list; a card whose status is off carries the message to show.
 */
public class GameCard {
	private String id;
	private String name;
	private boolean status;
	private String statusDes;

	public GameCard(JSONObject jo) {
		id = jo.optString("GAMECARD_ID");
		name = jo.optString("GAMECARD_NAME");
		status = jo.optBoolean("STATUS");
		statusDes = jo.optString("STATUS_DES");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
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
