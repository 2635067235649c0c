/*
 * Posts text and photos to Twitter through twitter4j, running each update in an AsyncTask so the
 * network call stays off the UI thread. Text posts, video links and check-ins go through
 * TweetPost, which takes a two-entry list holding the progress dialog text and the success toast.
 * Photos go through TweetPicture, which reads the outer context and the outer two-entry array
 * instead. Both tasks build a client from the consumer settings and the access token pair stored
 * in shared preferences. Each shows a non-cancelable dialog in onPreExecute and dismisses it in
 * onPostExecute. On success every registered observer receives the string "complete"; on failure
 * only an error toast is shown.
 */
package com.alvotra.android.fitapp4you.bdmsocialmedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alvotra.android.fitapp4you.items.MediaItem;
import com.alvotra.android.fitapp4you.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class SocialMediaTwitter extends SocialMedia {

    /**
     * Index 0 is the progress dialog text and index 1 the success toast. postMessage and
     * postMessageWithVideo copy both into a list for TweetPost, while TweetPicture reads them
     * directly.
     */
    private String[] mValues = {"Tweet plaatsen op Twitter...", "Tweet is geplaatst !"}; // Tweet messages
    /**
     * Set only by postPhoto. TweetPicture reads it in both onPreExecute and doInBackground, so it
     * must be set before that task is executed.
     */
    private Context mContext; // The context
    /**
     * Shared by both task types and created on the first registration, so it stays null and
     * notification is skipped until a listener registers.
     */
    private ArrayList<OnCallComplete> mObservers; // List of observers

    /**
     * Posts one status, given as the first execute argument. Any TwitterException is returned
     * rather than thrown, so onPostExecute on the UI thread can choose the toast.
     */
    public class TweetPost extends AsyncTask<String, String, Exception> {

        private ProgressDialog pDialog;
        private Context mContext;
        /**
         * Must hold at least two entries: the dialog text at index 0 and the success toast at
         * index 1.
         */
        private ArrayList<String> mValues;
        private SharedPreferences mPrefs;

        public TweetPost(Context ctx, ArrayList<String> values) {
            mContext = ctx;
            mValues = values;
            mPrefs = ctx.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mValues.get(0));
            pDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays on screen until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Exception doInBackground(String... args) {
            Log.d("Tweet Text", "> " + args[0]);
            String status = args[0];
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
                builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

                // Access Token
                String access_token = mPrefs.getString("token", "");
                // Access Token Secret
                String access_token_secret = mPrefs.getString("tokenSecret", "");

                // The token and secret come from the "token" and "tokenSecret" preferences, and
                // default to empty strings when none is stored.
                AccessToken accessToken = new AccessToken(access_token, access_token_secret);
                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

                // Update status
                twitter4j.Status response = twitter.updateStatus(status);

                Log.d("Status", "> " + response.getText());
            } catch (TwitterException e) {
                // Error in updating status
                Log.d("Twitter Update Error", e.getMessage());
                // A returned exception marks failure; a null result means the update succeeded.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            pDialog.dismiss();
            if (e == null) {
                Toast.makeText(mContext, mValues.get(1), Toast.LENGTH_SHORT).show();
                // Observers only hear of successes; a failure shows a toast and notifies no one.
                if (mObservers != null) {
                    for (OnCallComplete call : mObservers) {
                        call.onComplete("complete");
                    }
                }
            } else {
                Toast.makeText(mContext, "Tweet mislukt, probeer het later nog eens!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Update a picture on twitter. Needed is a file so I convert the bitmap to a file.
     */
    class TweetPicture extends AsyncTask<Object, Void, Exception> {
        private ProgressDialog pDialog;

        /**
         * Expects execute(context, bitmap, text): index 0 is not read here, index 1 is cast to
         * Bitmap and index 2 becomes the status text through toString. The media is attached from
         * a file, so the bitmap is first written as a quality-100 JPEG to a fixed "image" file in
         * the cache directory, which each call overwrites.
         */
        @Override
        protected Exception doInBackground(Object... params) {
            Bitmap bitmap = (Bitmap) params[1];
            SharedPreferences mPrefs = mContext.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bitmapdata = baos.toByteArray();

            File f = new File(mContext.getCacheDir(), "image");
            try {
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(bitmapdata);
                fos.close();
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
                builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

                // Access Token
                String access_token = mPrefs.getString("token", "");
                // Access Token Secret
                String access_token_secret = mPrefs.getString("tokenSecret", "");

                AccessToken accessToken = new AccessToken(access_token, access_token_secret);
                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
                StatusUpdate status = new StatusUpdate(params[2].toString());
                status.setMedia(f);
                twitter.updateStatus(status);

            } catch (IOException e) {
                e.printStackTrace();
                // An IOException while writing the file or a TwitterException while posting both
                // end the task with that exception, and onPostExecute then shows the failure
                // toast.
                return e;
            } catch (TwitterException e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mValues[0]);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(Exception e) {
            pDialog.dismiss();
            if (e == null) {
                Toast.makeText(mContext, mValues[1], Toast.LENGTH_SHORT).show();
                if (mObservers != null) {
                    for (OnCallComplete call : mObservers) {
                        call.onComplete("complete");
                    }
                }
            } else {
                Toast.makeText(mContext, "Tweet mislukt, probeer het later nog eens!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /* Public methods */

    /**
     * Not yet implemented in this class
     *
     * @param ctx    context
     * @param bundle parameters
     */
    @Override
    public void postMessage(Context ctx, Bundle bundle) {

    }

    /**
     * Sends the loyalty check-in through the base class, then tweets the bundle's "message", using
     * its "dialogMessage" and "toast" entries as the dialog and success texts. No place lookup
     * happens here.
     */
    @Override
    public void checkIn(Context ctx, Bundle bundle) {
        super.checkIn(ctx, bundle);
        ArrayList<String> value = new ArrayList<String>();
        value.add(bundle.getString("dialogMessage"));
        value.add(bundle.getString("toast"));
        new TweetPost(ctx, value).execute(bundle.getString("message"));
    }

    /**
     * Post a message on Twitter. This is done with a new AsyncTask, this way I can do this in the background without blocking the UI
     *
     * @param ctx  context
     * @param text text of the post
     */
    @Override
    public void postMessage(Context ctx, String text) {
        ArrayList<String> values = new ArrayList<String>();
        values.add(mValues[0]);
        values.add(mValues[1]);
        new TweetPost(ctx, values).execute(text);
    }

    /**
     * Post a video on Twitter
     *
     * @param ctx  context
     * @param item media item
     * @param text message
     */
    @Override
    public void postMessageWithVideo(Context ctx, MediaItem item, String text) {
        ArrayList<String> values = new ArrayList<String>();
        values.add(mValues[0]);
        values.add(mValues[1]);
        // The link is appended after a single space; for example, text "Leg day" and link L give
        // the tweet "Leg day L".
        new TweetPost(ctx, values).execute(text + " " + item.getYoutubeLink());
    }

    /**
     * Post a photo on Twitter
     *
     * @param ctx    context
     * @param bitmap photo
     * @param text   text of the post
     */
    @Override
    public void postPhoto(Context ctx, Bitmap bitmap, String text) {
        // Stored for TweetPicture, which has no constructor and reads the outer context.
        mContext = ctx;
        new TweetPicture().execute(ctx, bitmap, text);
    }

    /**
     * Register this
     *
     * @param listener
     */
    public void registerCallObserver(OnCallComplete listener) {
        super.registerCallObserver(listener);
        // Registering the same listener twice adds it twice, so it is notified twice for each
        // success.
        if (mObservers == null) {
            mObservers = new ArrayList<OnCallComplete>();
        }
        mObservers.add(listener);
    }

    /**
     * Remove this
     *
     * @param listener
     */
    public void removeObserver(OnCallComplete listener) {
        super.removeObserver(listener);
        if (mObservers != null) {
            // ArrayList.remove drops only the first matching entry, so a listener added twice
            // stays registered once.
            mObservers.remove(listener);
        }
    }
}
