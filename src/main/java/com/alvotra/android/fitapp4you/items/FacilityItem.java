/*
 * Reads id and title from JSON. optInt makes a missing id 0, so getId never returns null.
 */
package com.alvotra.android.fitapp4you.items;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A room or court of the gym.
 */
public class FacilityItem implements Serializable {
	private Integer mId;
	private String mTitle;

	public FacilityItem(JSONObject json) {
		mId = json.optInt("id");
		mTitle = json.optString("title");
	}

	public Integer getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}
}
