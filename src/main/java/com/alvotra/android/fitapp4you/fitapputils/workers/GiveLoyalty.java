/*
 * Sends a loyalty POST without reporting back. The constructor reads the URL and stored token on
 * the calling thread, then starts an AsyncTask that posts Type and SubjectId as a form, and
 * nothing tells the caller whether it worked.
 */
package com.alvotra.android.fitapp4you.fitapputils.workers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.utils.Constants;
import com.alvotra.android.fitapp4you.utils.network.WebRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gives the user loyalty for an action: constructing it posts the action (Type) and its subject
 * to the loyalty server in the background.
 */
public class GiveLoyalty {

	public GiveLoyalty(Context ctx, String type, String subjectId) {
		// Read here, before the task starts, because the anonymous task can only use final locals.
		final String url = ctx.getString(R.string.base_url) + ctx.getString(R.string.data_url_loyalty);
		final String token = ctx.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE)
				.getString(Constants.SECURE_TOKEN, "");
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Type", type));
		params.add(new BasicNameValuePair("SubjectId", subjectId));

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				try {
					new WebRequest().getStringFromURL(url, true, params, token);
				} catch (IOException e) {
					Log.d("GiveLoyalty", "Loyalty not given: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
