/*
 * Plain holder filled through setters, never from JSON. It is Serializable so a list of them can
 * travel as an Intent extra, as TwitterFriends does, and its fields stay 0 or null until set.
 */
package com.alvotra.android.fitapp4you.items;

import java.io.Serializable;

/**
 * A friend (id, name, picture; on Twitter the screen name in mPlaceID) or a Facebook place (id,
 * latitude, longitude).
 */
public class FacebookItems implements Serializable {
	private long mID;
	private String mName, mFirstname, mPicture, mPlaceID, mLatitude, mLongitude;

	/**
	 * The adapter uses this as the row id and as the message_id tag.
	 */
	public long getmID() {
		return mID;
	}

	public void setmID(long id) {
		mID = id;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String name) {
		mName = name;
	}

	public void setFirstname(String firstname) {
		mFirstname = firstname;
	}

	public String getmPicture() {
		return mPicture;
	}

	public void setmPicture(String picture) {
		mPicture = picture;
	}

	public String getmPlaceID() {
		return mPlaceID;
	}

	public void setmPlaceID(String placeID) {
		mPlaceID = placeID;
	}

	public String getmLatitude() {
		return mLatitude;
	}

	public void setmLatitude(String latitude) {
		mLatitude = latitude;
	}

	public String getmLongitude() {
		return mLongitude;
	}

	public void setmLongitude(String longitude) {
		mLongitude = longitude;
	}
}
