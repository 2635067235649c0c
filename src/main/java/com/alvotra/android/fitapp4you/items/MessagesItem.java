/*
 * Keeps only the status of a message JSON object, and a missing status reads as an empty string.
 */
package com.alvotra.android.fitapp4you.items;

import org.json.JSONObject;

/**
 * A message of the user's inbox; its status is "read" or "unread".
 */
public class MessagesItem {
	private String mStatus;

	public MessagesItem(JSONObject json) {
		mStatus = json.optString("status");
	}

	public String getStatus() {
		return mStatus;
	}
}
