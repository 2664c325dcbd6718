/*
 * Holds one second-level menu entry, built directly or from JSON, that sorts by ascending SEQ and
 * gets its service url from the service's button mapping for its id.
 */
package com.solnonia.myplaysdk.widget;

import com.solnonia.myplaysdk.service.MyplayService;

import org.json.JSONObject;

public class SubmenuItem implements Comparable<SubmenuItem> {
	private String id;
	private String name;
	private int sequence;
	
	public SubmenuItem(String id, String name, int sequence) {
		this.id = id;
		this.name = name;
		this.sequence = sequence;
	}
	
	/**
	 * Missing keys yield an empty id or name and sequence 0 instead of an exception.
	 */
	public SubmenuItem(JSONObject jo) {
		id = jo.optString("BUTTON_ID");
		name = jo.optString("BUTTON_NAME");
		sequence = jo.optInt("SEQ");
	}

	@Override
	public int compareTo(SubmenuItem another) {
		return sequence - another.sequence;
	}

	public String getName() {
		return name;
	}

	public String getServiceUrl(String serverId, String roleId) {
		return MyplayService.getInstance().getUrlToButtonMapping(id, serverId, roleId);
	}
}
