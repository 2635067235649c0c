/*
 * Parses one media entry. The type string decides how screens show it, and the link builders paste
 * the resource code onto a fixed URL.
 */
package com.alvotra.android.fitapp4you.items;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An image or a video (YouTube or Vimeo, by its resource code) of an activity.
 */
public class MediaItem implements Serializable {
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_YOUTUBE = "youtube";
	public static final String TYPE_VIMEO = "vimeo";

	private String mType, mResourceCode, mPreview;

	public MediaItem(JSONObject json) {
		mType = json.optString("type");
		mResourceCode = json.optString("resourceCode");
		// isNull is true for a missing key as well as for a JSON null, so either case leaves the
		// preview null rather than the text "null".
		mPreview = json.isNull("preview") ? null : json.optString("preview");
	}

	public String getType() {
		return mType;
	}

	public String getResourceCode() {
		return mResourceCode;
	}

	public String getPreview() {
		return mPreview;
	}

	public String getYoutubeLink() {
		return "http://www.youtube.com/watch?v=" + mResourceCode;
	}

	public String getVideoLink() {
		return "http://www.youtube.com/v/" + mResourceCode;
	}
}
