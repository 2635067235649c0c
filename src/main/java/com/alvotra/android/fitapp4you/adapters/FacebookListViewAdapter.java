/*
 * Adapts a list of FacebookItems to a ListView of friend rows, showing each name and loading each
 * picture from its URL. Rows are recycled, but every getView call rewrites the name, picture and
 * both tags, so a reused row never keeps another friend's data.
 */
package com.alvotra.android.fitapp4you.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.items.FacebookItems;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * A row per friend with name and picture; the row carries the friend's id under the tag
 * R.id.message_id and the name under R.string.item_name.
 */
public class FacebookListViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<FacebookItems> mItems;

	public FacebookListViewAdapter(Context ctx, ArrayList<FacebookItems> items) {
		mContext = ctx;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).getmID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.list_item_friend, parent, false);
		FacebookItems friend = mItems.get(position);
		((TextView) row.findViewById(R.id.friend_name)).setText(friend.getmName());
		// UrlImageViewHelper loads the picture from the URL into the view, so it may appear after
		// the row is already on screen.
		UrlImageViewHelper.setUrlDrawable((ImageView) row.findViewById(R.id.friend_picture), friend.getmPicture());
		// setTag with a key needs a resource id as that key, which is why an id resource and a
		// string resource name the two tags.
		row.setTag(R.id.message_id, friend.getmID());
		row.setTag(R.string.item_name, friend.getmName());
		return row;
	}
}
