/*
 * Parses one scheduled lesson from JSON together with its activity, facility, instructor, optional
 * change and related events, and orders events chronologically when sorted. Comparison works on a
 * text key built from the date and time strings, so both must keep the formats given in the class
 * comment.
 */
package com.alvotra.android.fitapp4you.items;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lesson on a date (dd-MM-yyyy) at a start time (HH:mm:ss). Events sort by date, then time.
 */
public class EventItem implements Serializable, Comparable<EventItem> {
	private int mId;
	private String mStartDate, mStartTime;
	private boolean mParticipating;
	private ActivityItem mActivity;
	private FacilityItem mFacility;
	private InstructorItem mInstructor;
	private ChangeItem mChangeItem;
	private ArrayList<EventItem> mRelative = new ArrayList<EventItem>();

	public EventItem(JSONObject json) {
		mId = json.optInt("id");
		mStartDate = json.optString("date");
		mStartTime = json.optString("startTime");
		mParticipating = json.optBoolean("participating");
		mActivity = new ActivityItem(json.optJSONObject("activity"));
		mFacility = new FacilityItem(json.optJSONObject("facility"));
		mInstructor = new InstructorItem(json.optJSONObject("instructor"));
		// Only set when the JSON has a "change" object, so getChangeItem returns null for
		// unchanged events.
		if (json.optJSONObject("change") != null) {
			mChangeItem = new ChangeItem(json.optJSONObject("change"));
		}
		JSONArray relative = json.optJSONArray("relative");
		for (int i = 0; relative != null && i < relative.length(); i++) {
			// Related events are parsed recursively, in server order, each as a full EventItem
			// with its own nested objects.
			mRelative.add(new EventItem(relative.optJSONObject(i)));
		}
	}

	public int getId() {
		return mId;
	}

	public String getStartDate() {
		return mStartDate;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public boolean isParticipating() {
		return mParticipating;
	}

	public void setParticipating(boolean participating) {
		mParticipating = participating;
	}

	public ActivityItem getActivity() {
		return mActivity;
	}

	public FacilityItem getFacility() {
		return mFacility;
	}

	public InstructorItem getInstructor() {
		return mInstructor;
	}

	public ChangeItem getChangeItem() {
		return mChangeItem;
	}

	public ArrayList<EventItem> getRelative() {
		return mRelative;
	}

	/** dd-MM-yyyy HH:mm:ss turned into yyyyMMdd HH:mm:ss, which sorts as text. */
	private String sortKey() {
		// "16-12-2026" with "19:00:00" gives "20261216 19:00:00". A date that does not split into
		// three parts is used unchanged.
		String[] d = mStartDate.split("-");
		return (d.length == 3 ? d[2] + d[1] + d[0] : mStartDate) + " " + mStartTime;
	}

	@Override
	public int compareTo(EventItem other) {
		return sortKey().compareTo(other.sortKey());
	}
}
