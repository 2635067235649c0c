/*
 * Holds GetMessages, an inner non-static class, so a task is made with new
 * MessagesDownloader().new GetMessages(). The task turns a JSON array into MessagesItem objects in
 * the background and hands the list to its observer on the UI thread.
 */
package com.alvotra.android.fitapp4you.fitapputils.workers;

import android.os.AsyncTask;

import com.alvotra.android.fitapp4you.fitapputils.interfaces.OnTaskCompleted;
import com.alvotra.android.fitapp4you.items.MessagesItem;
import com.alvotra.android.fitapp4you.utils.network.WebRequest;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Downloads the user's messages.
 */
public class MessagesDownloader {

	/**
	 * execute(baseUrl, path) fetches the messages; the observer gets the list, empty when the
	 * fetch failed, with the exception that stopped it.
	 */
	public class GetMessages extends AsyncTask<String, Void, ArrayList<MessagesItem>> {

		private OnTaskCompleted<ArrayList<MessagesItem>> mObserver;
		private Exception mException;

		public void registerObserver(OnTaskCompleted<ArrayList<MessagesItem>> observer) {
			mObserver = observer;
		}

		@Override
		protected ArrayList<MessagesItem> doInBackground(String... url) {
			ArrayList<MessagesItem> messages = new ArrayList<MessagesItem>();
			try {
				JSONArray json = new JSONArray(new WebRequest().getStringFromURL(url[0] + url[1], false, null, null));
				for (int i = 0; i < json.length(); i++) {
					messages.add(new MessagesItem(json.getJSONObject(i)));
				}
			} catch (Exception e) {
				mException = e;
				// A failure part-way drops the items already parsed: if the fourth element is bad,
				// the first three are discarded too, so the observer never gets a partial list or
				// null.
				messages.clear();
			}
			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<MessagesItem> messages) {
			if (mObserver != null) {
				mObserver.onTaskCompleted(messages, mException);
			}
		}
	}
}
