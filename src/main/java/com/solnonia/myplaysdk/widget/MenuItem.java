/*
 * Describes one first-level button parsed from a JSON object, with its optional submenu items
 * sorted by SEQ, and tracks through SdkData whether the user has ever clicked it. The ever-clicked
 * flag, keyed by button id plus a release string, decides whether getIconUrl returns the hint
 * icon, and setEverClicked stores it only on the first change. Icon urls are built by prefixing
 * the service host, and items sort by SEQ.
 */
package com.solnonia.myplaysdk.widget;

import com.solnonia.myplaysdk.business.SdkData;
import com.solnonia.myplaysdk.service.MyplayService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItem implements Comparable<MenuItem> {
	final static String TYPE_CUSTOMER = "C";
	final static int HINT_NONE = 0;
	final static int HINT_ONCE = 1;
	final static int HINT_ALWAYS = 2;
	
	/**
	 * Must be set before any customer-type item is built; an empty value makes every such item
	 * count as already clicked.
	 */
	public static String customerRelease;
	
	private MyplayService mps;

	private String id;
	private String name;
	private String release;
	private String type;
	private int sequence;
	private String iconUrl;
	private String menuIconUrl;
	private String hintIconUrl;
	private int hintRule;
	private List<SubmenuItem> submenuItems;
	private boolean everClicked;

	public MenuItem(JSONObject jo) {
		mps = MyplayService.getInstance();
		// getString and getInt throw on a missing key, and the catch then leaves every later field
		// at its default, such as a null submenu list.
		try {
			id = jo.getString("BUTTON_ID");
			name = jo.getString("BUTTON_NAME");
			release = jo.getString("RELEASE");
			type = jo.getString("BUTTON_TYPE");
			jo.getInt("LEVELS");
			sequence = jo.getInt("SEQ");
			
	        if (type.equals(TYPE_CUSTOMER)) {
	        	if (customerRelease.isEmpty()){
	        		everClicked = true;
	        	} else {
	        		// The key joins id and release with an underscore, so button B1 with release 3
	        		// is looked up as B1_3.
	        		everClicked = SdkData.getInstance().isEverClicked(id + "_" + customerRelease);
	        	}
	        } else {
	        	everClicked = SdkData.getInstance().isEverClicked(id + "_" + release);
	        }

			iconUrl = jo.optString("ICON_URL");
			menuIconUrl = jo.optString("MENU_ICON_URL");
			hintIconUrl = jo.optString("HINT_ICON_URL");
			// Missing keys give empty strings and hint rule 0, which is HINT_NONE.
			hintRule = jo.optInt("HINT_RULES");

			JSONArray ja = jo.optJSONArray("BUTTON_LV2_INFO");
			if (ja != null) {
				submenuItems = new ArrayList<SubmenuItem>();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject buttonLv2Info = ja.getJSONObject(i);
					submenuItems.add(new SubmenuItem(buttonLv2Info));
				}
				Collections.sort(submenuItems);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int compareTo(MenuItem another) {
		return sequence - another.sequence;
	}

	public String getIconUrl() {
		String iconPath = iconUrl;
		// HINT_ONCE shows the hint icon until the item has been clicked, HINT_ALWAYS always shows
		// it, and any other rule uses the normal icon.
		switch (hintRule) {
			case HINT_ONCE:
				if (everClicked) {
					iconPath = iconUrl;
				} else {
					iconPath = hintIconUrl;
				}
				break;
			case HINT_ALWAYS:
				iconPath = hintIconUrl;
				break;
			case HINT_NONE:
			default:
				iconPath = iconUrl;
				break;
		}
		return mps.getHost() + iconPath;
	}

	public String getServiceUrl(String serverId, String roleId) {
		return mps.getUrlToButtonMapping(id, serverId, roleId);
	}

	public boolean hasSubmenu() {
		// True whenever BUTTON_LV2_INFO was an array, even an empty one.
		return submenuItems != null;
	}

	public String getSubmenuTitle() {
		return name;
	}

	public String getSubmenuIconUrl() {
		return mps.getHost() + menuIconUrl;
	}

	public List<SubmenuItem> getSubmenuItemList() {
		return submenuItems;
	}

	public void setEverClicked(boolean everClicked) {
		// Once true, the flag never changes again, and only that first change is written to
		// SdkData, under the same key the constructor read.
		if (!this.everClicked) {
			this.everClicked = everClicked;
			if (type.equals(TYPE_CUSTOMER)) {
				SdkData.getInstance().setEverClicked(id + "_" + customerRelease, everClicked);
			} else {
				SdkData.getInstance().setEverClicked(id + "_" + release, everClicked);
			}
		}
	}
}
