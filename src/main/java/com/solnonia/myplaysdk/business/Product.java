package com.solnonia.myplaysdk.business;

import org.json.JSONObject;

/*
 * A product of the server's product list; a product that is not allowed carries the message to
 * show instead of its payment list.
 */
public class Product {
	private String id;
	private String name;
	private String price;
	private boolean allowed;
	private String unallowedMsg;

	public Product(JSONObject jo) {
		id = jo.optString("PRODUCT_ID");
		name = jo.optString("PRODUCT_NAME");
		price = jo.optString("PRICE");
		allowed = jo.optBoolean("ALLOWED");
		unallowedMsg = jo.optString("UNALLOWED_MSG");
	}

	public String getId() {
		return id;
	}

	public String getPrice() {
		return price;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public String getUnallowedMsg() {
		return unallowedMsg;
	}

	@Override
	public String toString() {
		return name;
	}
}
