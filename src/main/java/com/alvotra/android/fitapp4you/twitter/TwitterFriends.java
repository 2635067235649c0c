/*
 * Pages through a Twitter user's friends list with twitter4j on a background thread, turning each
 * user into a FacebookItems. Back on the UI thread it opens InviteFriendsActivity with that list
 * and the event values passed to the constructor. The access token and secret come from the
 * preferences under "token" and "tokenSecret". Any Twitter error discards all pages fetched so far
 * and shows a toast instead of opening the screen.
 */
package com.alvotra.android.fitapp4you.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.alvotra.android.fitapp4you.activities.InviteFriendsActivity;
import com.alvotra.android.fitapp4you.items.FacebookItems;
import com.alvotra.android.fitapp4you.utils.Constants;

import java.util.ArrayList;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Fetches the friends of a Twitter user and opens InviteFriendsActivity with them. values holds
 * the event's id, date, name, start time and real date (dd-MM-yyyy).
 */
public class TwitterFriends extends AsyncTask<Long, Void, ArrayList<FacebookItems>> {

	private Context mContext;
	private ArrayList<String> mValues;
	private SharedPreferences mPrefs;

	public TwitterFriends(Context ctx, ArrayList<String> values) {
		mContext = ctx;
		mValues = values;
		mPrefs = ctx.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
	}

	@Override
	protected ArrayList<FacebookItems> doInBackground(Long... userId) {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		AccessToken accessToken = new AccessToken(mPrefs.getString("token", ""), mPrefs.getString("tokenSecret", ""));
		Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

		ArrayList<FacebookItems> friends = new ArrayList<FacebookItems>();
		try {
			// A cursor of -1 asks for the first page. Each page names the next one, and 0 means
			// there is none, so the loop ends after the last page.
			long cursor = -1;
			do {
				// Only the first id passed to execute is used.
				PagableResponseList<User> page = twitter.getFriendsList(userId[0], cursor);
				for (User user : page) {
					FacebookItems FI = new FacebookItems();
					FI.setmID(user.getId());
					FI.setmName(user.getName());
					// InviteFriendsActivity uses the screen name as the @handle.
					FI.setmPlaceID(user.getScreenName());
					FI.setmPicture(user.getProfileImageURL());
					friends.add(FI);
				}
				cursor = page.getNextCursor();
			} while (cursor != 0);
		} catch (TwitterException e) {
			Log.d("TwitterFriends", "Friends not fetched: " + e.getMessage());
			return null;
		}
		return friends;
	}

	@Override
	protected void onPostExecute(ArrayList<FacebookItems> friends) {
		if (friends == null) {
			Toast.makeText(mContext, "Vrienden ophalen mislukt, probeer het later nog eens!", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(mContext, InviteFriendsActivity.class);
		intent.putExtra("JSONString", friends);
		// values must hold at least five entries in the order given in the class comment. The
		// first must be a decimal integer, or parseInt throws on the UI thread.
		intent.putExtra("eventID", Integer.parseInt(mValues.get(0)));
		intent.putExtra("eventDate", mValues.get(1));
		intent.putExtra("eventName", mValues.get(2));
		intent.putExtra("eventTime", mValues.get(3));
		intent.putExtra("realDate", mValues.get(4));
		mContext.startActivity(intent);
	}
}
