/*
 * Builds an activity from its JSON object, where optInt and optString turn absent fields into 0 or
 * empty strings. getMedias returns the held list itself.
 */
package com.alvotra.android.fitapp4you.items;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A kind of lesson of the gym, with its media.
 */
public class ActivityItem implements Serializable {
	private int mId;
	private String mName, mLevel, mDescription, mButtonText;
	/**
	 * Starts empty, so getMedias never returns null.
	 */
	private ArrayList<MediaItem> mMedias = new ArrayList<MediaItem>();

	public ActivityItem(JSONObject json) {
		mId = json.optInt("id");
		mName = json.optString("name");
		mLevel = json.optString("level");
		mDescription = json.optString("description");
		mButtonText = json.optString("buttonText");
		JSONArray medias = json.optJSONArray("medias");
		// A missing or non-array "medias" leaves the list empty, and otherwise each element
		// becomes one MediaItem in server order.
		for (int i = 0; medias != null && i < medias.length(); i++) {
			mMedias.add(new MediaItem(medias.optJSONObject(i)));
		}
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getLevel() {
		return mLevel;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getButtonText() {
		return mButtonText;
	}

	public ArrayList<MediaItem> getMedias() {
		return mMedias;
	}
}
