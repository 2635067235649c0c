/*
 * Runs one GET on a background thread and builds an EventItem from the JSON object it returns. The
 * two execute arguments are joined exactly as given, with no separator added between them.
 */
package com.alvotra.android.fitapp4you.fitapputils.workers;

import android.os.AsyncTask;

import com.alvotra.android.fitapp4you.fitapputils.interfaces.OnTaskCompleted;
import com.alvotra.android.fitapp4you.items.EventItem;
import com.alvotra.android.fitapp4you.utils.network.WebRequest;

/**
 * execute(baseUrl, path) fetches one event on one date; the observer gets the event, or null and
 * the exception that stopped the fetch.
 */
public class GetEvent extends AsyncTask<String, Void, EventItem> {

	private OnTaskCompleted<EventItem> mObserver;
	private Exception mException;

	public void registerObserver(OnTaskCompleted<EventItem> observer) {
		mObserver = observer;
	}

	@Override
	protected EventItem doInBackground(String... url) {
		try {
			return new EventItem(new WebRequest().getJSONFromURL(url[0] + url[1], false, null, null));
		} catch (Exception e) {
			// Kept for onPostExecute, which runs on the UI thread after this returns.
			mException = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(EventItem event) {
		if (mObserver != null) {
			mObserver.onTaskCompleted(event, mException);
		}
	}
}
