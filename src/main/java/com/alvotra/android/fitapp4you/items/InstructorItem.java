/*
 * Reads an instructor from JSON, where a missing id becomes 0 and missing names become empty
 * strings.
 */
package com.alvotra.android.fitapp4you.items;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A member of staff who gives lessons; the gym decides whether the name is shown.
 */
public class InstructorItem implements Serializable {
	private Integer mId;
	private String mFirstname, mLastname;
	private boolean mShowInstructor;

	public InstructorItem(JSONObject json) {
		mId = json.optInt("id");
		mFirstname = json.optString("firstname");
		mLastname = json.optString("lastname");
		// When the flag is absent the name may be shown, since the default is true, matching
		// GetGymInfo's default for showInstructors.
		mShowInstructor = json.optBoolean("showInstructor", true);
	}

	public Integer getId() {
		return mId;
	}

	public String getFirstname() {
		return mFirstname;
	}

	public String getLastname() {
		return mLastname;
	}

	public boolean isShowInstructor() {
		return mShowInstructor;
	}
}
