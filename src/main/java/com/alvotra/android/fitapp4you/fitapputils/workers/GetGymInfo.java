/*
 * Loads the selected gym's JSON on a background thread and, back on the UI thread, copies its
 * fields into the app's preferences, where GymColor reads the colour. The URL is fixed at
 * construction from the GYM_ID stored at that moment, so a gym chosen later needs a new task.
 */
package com.alvotra.android.fitapp4you.fitapputils.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.utils.Constants;
import com.alvotra.android.fitapp4you.utils.network.WebRequest;

import org.json.JSONObject;

/**
 * Fetches the stored gym and keeps its name, colour, location, social names, background and
 * instructor setting in the preferences. A failed fetch keeps what was stored before.
 */
public class GetGymInfo extends AsyncTask<Void, Void, JSONObject> {

	private SharedPreferences mPrefs;
	private String mUrl;

	public GetGymInfo(Context ctx) {
		mPrefs = ctx.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
		mUrl = ctx.getString(R.string.base_url) + ctx.getString(R.string.data_url_gyms) + "/"
				+ mPrefs.getString(Constants.GYM_ID, "");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		try {
			return new WebRequest().getJSONFromURL(mUrl, false, null, null);
		} catch (Exception e) {
			// Any failure, whether network or JSON, is only logged, and returning null makes
			// onPostExecute write nothing.
			Log.d("GetGymInfo", "Gym not fetched: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject gym) {
		if (gym == null) {
			return;
		}
		// optString turns a missing key into an empty string, which still replaces the stored
		// value, and showInstructors defaults to true. commit writes synchronously on the UI
		// thread.
		mPrefs.edit()
			.putString(Constants.GYM_NAME, gym.optString("name"))
			.putString(Constants.GYM_COLOR_1, gym.optString("color"))
			.putString(Constants.GYM_LAT, gym.optString("latitude"))
			.putString(Constants.GYM_LONG, gym.optString("longitude"))
			.putString(Constants.GYM_FACEBOOK, gym.optString("facebook"))
			.putString(Constants.GYM_FACEBOOK_ID, gym.optString("facebookId"))
			.putString(Constants.GYM_TWITTER, gym.optString("twitter"))
			.putString(Constants.GYM_BACKGROUND, gym.optString("background"))
			.putBoolean(Constants.GYM_SHOW_INSTRUCTORS, gym.optBoolean("showInstructors", true))
			.commit();
	}
}
