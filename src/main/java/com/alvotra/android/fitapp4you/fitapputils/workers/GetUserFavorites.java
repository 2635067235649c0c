/*
 * Fetches a JSON array of activity ids using the stored security token and flattens it into one
 * preference string. Joining happens in the background, and only a complete list reaches
 * onPostExecute, which stores it.
 */
package com.alvotra.android.fitapp4you.fitapputils.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.utils.Constants;
import com.alvotra.android.fitapp4you.utils.network.WebRequest;

import org.json.JSONArray;

/**
 * Fetches the ids of the user's favourite activities and stores them as the comma-separated
 * "favorite" preference. A failed fetch keeps what was stored before.
 */
public class GetUserFavorites extends AsyncTask<Void, Void, String> {

	private SharedPreferences mPrefs;
	private String mUrl;

	public GetUserFavorites(Context ctx) {
		mPrefs = ctx.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
		mUrl = ctx.getString(R.string.base_url) + ctx.getString(R.string.data_url_activity) + "/favorites";
	}

	@Override
	protected String doInBackground(Void... none) {
		try {
			JSONArray ids = new JSONArray(new WebRequest().getStringFromURL(mUrl, false, null,
					mPrefs.getString(Constants.SECURE_TOKEN, "")));
			StringBuilder favorite = new StringBuilder();
			for (int i = 0; i < ids.length(); i++) {
				// The separator goes before every id but the first, so [3, 17, 42] becomes
				// "3,17,42". An empty array becomes an empty string, which still replaces the
				// stored list.
				favorite.append(i > 0 ? "," : "").append(ids.getInt(i));
			}
			return favorite.toString();
		} catch (Exception e) {
			// A failed request or a non-integer entry lands here, and null tells onPostExecute to
			// keep the old value.
			Log.d("GetUserFavorites", "Favorites not fetched: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String favorite) {
		if (favorite != null) {
			mPrefs.edit().putString("favorite", favorite).commit();
		}
	}
}
