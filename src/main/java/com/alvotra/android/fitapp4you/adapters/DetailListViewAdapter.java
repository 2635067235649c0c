/*
 * Adapts a list of EventItem objects to a ListView, one text row per event. The adapter keeps the
 * caller's list rather than a copy, so changes to it show after notifyDataSetChanged, and the row
 * ids are the events' server ids.
 */
package com.alvotra.android.fitapp4you.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.items.EventItem;

import java.util.ArrayList;

/**
 * A row per event with its date and start time, e.g. "16-12-2026 om 19:00".
 */
public class DetailListViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<EventItem> mEvents;

	public DetailListViewAdapter(Context ctx, ArrayList<EventItem> events) {
		mContext = ctx;
		mEvents = events;
	}

	@Override
	public int getCount() {
		return mEvents.size();
	}

	@Override
	public Object getItem(int position) {
		return mEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mEvents.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, and the layout's root must be a TextView or this
		// cast fails.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.list_item_event, parent, false));
		EventItem event = mEvents.get(position);
		String time = event.getStartTime();
		// Only hours and minutes are shown, so a start time of "19:00:00" becomes "19:00". A time
		// shorter than five characters is shown whole.
		row.setText(event.getStartDate() + " om " + (time.length() >= 5 ? time.substring(0, 5) : time));
		return row;
	}
}
