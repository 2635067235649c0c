/*
 * Parses a change record from JSON, nesting a FacilityItem and an InstructorItem built from its
 * sub-objects.
 */
package com.alvotra.android.fitapp4you.items;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A change to an event: its type ("changed" or "canceled") and the start time, facility and
 * instructor that now hold.
 */
public class ChangeItem implements Serializable {
	private String mType, mStartTime;
	private FacilityItem mFacility;
	private InstructorItem mInstructor;

	public ChangeItem(JSONObject json) {
		mType = json.optString("type");
		mStartTime = json.optString("startTime");
		mFacility = new FacilityItem(json.optJSONObject("facility"));
		mInstructor = new InstructorItem(json.optJSONObject("instructor"));
	}

	public String getType() {
		return mType;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public FacilityItem getFacility() {
		return mFacility;
	}

	/**
	 * Delegates to the nested item. The id is 0 when the sub-object has no id, because
	 * FacilityItem and InstructorItem read it with optInt.
	 */
	public Integer getFacilityID() {
		return mFacility.getId();
	}

	public InstructorItem getInstructor() {
		return mInstructor;
	}

	public Integer getInstructorID() {
		return mInstructor.getId();
	}
}
