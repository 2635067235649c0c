package com.alvotra.android.fitapp4you.bdmsocialmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alvotra.android.fitapp4you.items.FacebookItems;
import com.alvotra.android.fitapp4you.items.MediaItem;
import com.alvotra.android.fitapp4you.utils.Constants;
import com.alvotra.android.fitapp4you.utils.network.WebRequest;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as both the Graph request callback and the session status callback. Each post
 * overwrites mRequest, mDialog, mContext and mToastMessage, so only one post is tracked at a time.
 */
public class SocialMediaFacebook extends SocialMedia implements Request.Callback, Session.StatusCallback {

    /* Private variables and objects */
    private static final String TAG = "BDMSocialMediaFacebook"; // The tag
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization"; // String for the pending publish key
    private static final List<String> PERMISSIONS = Arrays.asList("publish_stream"); // Array that holds the permissions we need.

    /**
     * Set while a publish permission request is outstanding and cleared when the session reports a
     * token update.
     */
    private boolean pendingPublishReauthorization = false;
    // Reference
    private Request mRequest; // Request object for Facebook
    private Session mSession; // Facebook session
    // Activity
    private Activity mActivity; // The activity
    // UI
    private UiLifecycleHelper uiHelper; // The uiHelper
    /**
     * Created anew by every post method and dismissed in onCompleted, or at once when no session
     * is active.
     */
    private ProgressDialog mDialog;
    // Context
    private Context mContext; // The context
    // Strings
    private String mToastMessage; // Message shown after completion
    // List
    private ArrayList<OnCallComplete> mObservers;

    /**
     * Check the session for this user
     *
     * @param session session of the current user
     */
    private void checkFacebookSession(Session session) {
        // With a null session nothing is sent and onCompleted is never called, so the progress
        // dialog is dismissed here.
        if (session != null) {
            // Sends mRequest asynchronously; onCompleted runs when the response arrives.
            RequestAsyncTask task = new RequestAsyncTask(mRequest);
            task.execute();
        } else {
            mDialog.dismiss();
        }
    }

    /**
     * Fix the permissions for posting in facebook
     */
    private void fixPermission() {
        // Set before the request so that the state change that follows can clear it.
        pendingPublishReauthorization = true;
        Session session = Session.getActiveSession();
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, PERMISSIONS);
        session.requestNewPublishPermissions(newPermissionsRequest);
    }

    /* Public methods */

    @Override
    public void call(Session session, SessionState sessionState, Exception e) {
        onSessionStateChange(session, sessionState, e);
    }

    /**
     * Check if one list is a Subset of the other list
     *
     * @param subset   the actual subset
     * @param superset the superset
     * @return true if the actual subset is IN the superset, otherwise false
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        // An empty subset always yields true.
        for (String string : subset) {
            if (!superset.contains(string))
                return false;
        }
        return true;
    }

    /**
     * Check the session state
     *
     * @param session the session
     * @param state   session state
     * @param e       possible exception
     */
    private void onSessionStateChange(Session session, SessionState state, Exception e) {
        // Only an opened session whose token was just updated ends the reauthorization.
        if (state.isOpened() && pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
        }
    }

    @Override
    public void onCompleted(Response response) {
        // Relies on the post method having created mDialog before the request was sent.
        mDialog.dismiss();
        // The helper that uiHandler resumed for this post is paused again.
        uiHelper.onPause();
        if (mToastMessage != null)
            Toast.makeText(mContext, mToastMessage, Toast.LENGTH_SHORT).show();
        if (mObservers != null) {
            for (OnCallComplete call : mObservers) {
                // Observers receive the raw Graph Response.
                call.onComplete(response);
            }
        }
    }

    /**
     * Register this
     *
     * @param listener listener
     */
    public void registerCallObserver(OnCallComplete listener) {
        super.registerCallObserver(listener);
        // Created lazily. The same listener can be added twice and is then notified twice.
        if (mObservers == null) {
            mObservers = new ArrayList<OnCallComplete>();
        }
        mObservers.add(listener);
    }

    /**
     * Removing this observable
     *
     * @param listener listener
     */
    public void removeObserver(OnCallComplete listener) {
        super.removeObserver(listener);
        if (mObservers != null) {
            // Removes one occurrence per call.
            mObservers.remove(listener);
        }
    }

    /**
     * Handling the UI
     *
     * @param a Activity
     */
    @Override
    public void uiHandler(Activity a) {
        super.uiHandler(a);
        // Only the first activity is kept; later calls with another activity do not replace it.
        if (mActivity == null) {
            mActivity = a;
        }
        if (uiHelper == null) {
            // The first call creates the helper with an empty saved state. Later calls only resume
            // it.
            uiHelper = new UiLifecycleHelper(a, this);
            uiHelper.onCreate(new Bundle());
        } else {
            uiHelper.onResume();
        }
    }

    /**
     * Executing the checkin try. The place is looked up first and its data is added to the bundle.
     * @param bundle bundle
     * @param ctx context
     */
    @Override
    public void checkIn(Context ctx, Bundle bundle) {
        super.checkIn(ctx, bundle);
        // The helper is built from mActivity, so an earlier uiHandler call must already have set
        // it.
        uiHandler(mActivity);
        mContext = ctx;
        mDialog = new ProgressDialog(ctx);
        Session session = Session.getActiveSession();
        // The place search runs in the background and CheckIn.onPostExecute posts the check-in.
        // With no active session nothing is looked up or sent.
        if (session != null)
            new CheckIn(bundle).execute(session.getAccessToken());
    }

    /**
     * Create the request and send it.
     *
     * @param ctx     context
     * @param bundle parameters
     */
    @Override
    public void postMessage(Context ctx, Bundle bundle) {
        uiHandler(mActivity);
        mContext = ctx;
        mDialog = new ProgressDialog(ctx);
        // This variant reads the dialog text from "dialog", whereas checkIn reads "dialogMessage".
        mDialog.setMessage(bundle.getString("dialog"));
        mDialog.show();
        Session session = Session.getActiveSession();
        mRequest = new Request(session, "me/feed", bundle, HttpMethod.POST, this);
        checkFacebookSession(session);
        mToastMessage = bundle.getString("toast");
    }

    /**
     * Post a message on Facebook
     *
     * @param ctx  context
     * @param text text of the post
     */
    public void postMessage(Context ctx, String text) {
        uiHandler(mActivity);
        mContext = ctx;
        Bundle bundle = new Bundle();
        bundle.putString("message", text);
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage("Bezig met liken...");
        mDialog.show();
        Session session = Session.getActiveSession();
        mRequest = new Request(session, "me/feed", bundle, HttpMethod.POST, this);
        checkFacebookSession(session);
        mToastMessage = null;
    }

    /**
     * Post a message that contains a video
     *
     * @param ctx  context
     * @param item media item
     * @param text message
     */
    @Override
    public void postMessageWithVideo(Context ctx, MediaItem item, String text) {
        uiHandler(mActivity);
        mContext = ctx;
        Bundle postParams = new Bundle();
        postParams.putString("message", text);
        postParams.putString("link", item.getYoutubeLink());
        postParams.putString("source", item.getVideoLink());
        postParams.putString("picture", item.getPreview());
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage("Bezig met liken...");
        mDialog.show();
        Session session = Session.getActiveSession();
        mRequest = new Request(session, "me/feed", postParams, HttpMethod.POST, this);
        checkFacebookSession(session);
        // postParams never holds "toast", so this is always null and no toast is shown.
        mToastMessage = postParams.getString("toast");
    }

    /**
     * Post a photo on Facebook. The bitmap is converted to a JPEG byte array.
     *
     * @param ctx    context
     * @param bitmap photo
     * @param text   text of the post
     */
    @Override
    public void postPhoto(Context ctx, Bitmap bitmap, String text) {
        uiHandler(mActivity);
        mContext = ctx;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 yields the largest JPEG. The bytes are sent as the "picture" parameter to
        // me/photos.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        Bundle params = new Bundle();
        params.putString("message", text);
        params.putByteArray("picture", data);
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage("Bezig met liken...");
        mDialog.show();
        Session session = Session.getActiveSession();
        mRequest = new Request(session, "me/photos", params, HttpMethod.POST, this);
        checkFacebookSession(session);
        mToastMessage = null;
    }

    /**
     * Making the bundle for the ID of a place
     *
     * @param mFacebookItems Facebook items
     * @return bundle
     */
    private Bundle makeCheckin(ArrayList<FacebookItems> mFacebookItems) {
        Bundle postParams = new Bundle();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
        if (mFacebookItems != null && !mFacebookItems.isEmpty()) {
            // The first search result is used as the place.
            postParams.putString("place", mFacebookItems.get(0).getmPlaceID());
            postParams.putString("message", "Aan het sporten bij " + sharedPreferences.getString(Constants.GYM_NAME, "") + " (" + sharedPreferences.getString(Constants.GYM_FACEBOOK, "") + ") - Connect to be fit!");
            JSONObject coordinates = new JSONObject();
            try {
                coordinates.put("latitude", mFacebookItems.get(0).getmLatitude());
                coordinates.put("longitude", mFacebookItems.get(0).getmLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent as a JSON string, e.g. {"latitude":"52.1","longitude":"5.1"}.
            postParams.putString("coordinates", coordinates.toString());
        } else {
            // With no place found, a plain text post is started instead and an empty bundle is
            // returned.
            postMessage(mContext, "Aan het sporten bij " + sharedPreferences.getString(Constants.GYM_NAME, "") + " (" + sharedPreferences.getString(Constants.GYM_FACEBOOK, "") + ") - Connect to be fit!");
        }
        return postParams;
    }

    /**
     * Call to retrieve the geo location from Facebook
     */
    private class CheckIn extends AsyncTask<String, Bundle, Bundle> {

        /**
         * Searches with the access token passed as the first argument to execute.
         */
        WebRequest WR = new WebRequest();
        ArrayList<FacebookItems> mFacebookItems;
        private Bundle mBundle; // The caller's check-in parameters

        CheckIn(Bundle bundle) {
            mBundle = bundle;
        }

        @Override
        protected Bundle doInBackground(String... strings) {
            SharedPreferences mPrefs = mContext.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
            // Only the first word of the gym name is searched. For example, "Sport Centre North"
            // becomes "sport".
            String[] searchStr = mPrefs.getString(Constants.GYM_NAME, "").split(" ", 2);
            try {
                mFacebookItems = new ArrayList<FacebookItems>();
                // Limits results to places within 200 metres of the stored gym coordinates.
                parseJSON(WR.getJSONFromURL("https://graph.facebook.com/search?q=" + searchStr[0].toLowerCase() + "&type=place&center=" + mPrefs.getString(Constants.GYM_LAT, "") + "," + mPrefs.getString(Constants.GYM_LONG, "") + "&distance=200&access_token=" + strings[0], false, null, null));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // makeCheckin runs in onPostExecute, on the UI thread, as its fallback post shows a
            // dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            Bundle place = makeCheckin(mFacebookItems);
            // Without a place, makeCheckin has already posted a plain text message instead.
            if (place.isEmpty())
                return;
            mBundle.putAll(place);
            // The caller's bundle also supplies the dialog text and the toast text.
            mDialog.setMessage(mBundle.getString("dialogMessage"));
            mDialog.show();
            Session session = Session.getActiveSession();
            mRequest = new Request(session, "me/feed", mBundle, HttpMethod.POST, SocialMediaFacebook.this);
            checkFacebookSession(session);
            mToastMessage = mBundle.getString("toast");
        }

        private ArrayList<FacebookItems> parseJSON(JSONObject jsonObjectSearchResult) throws JSONException {
            Log.d(TAG, jsonObjectSearchResult.toString());
            // Throws JSONException when "data" is absent, and the list then stays empty.
            JSONArray jsonArrayFacebookPlaces = jsonObjectSearchResult.getJSONArray("data"); //this is the array of all the places

            for (int i = 0; i < jsonArrayFacebookPlaces.length(); i++) {
                JSONObject jsonObjectPlaces = jsonArrayFacebookPlaces.getJSONObject(i);
                // Each place needs a location with latitude and longitude; otherwise parsing stops
                // at that entry.
                JSONObject jsonObjectDetails = jsonObjectPlaces.getJSONObject("location");
                FacebookItems FI = new FacebookItems();
                FI.setmLatitude(jsonObjectDetails.getString("latitude"));
                FI.setmLongitude(jsonObjectDetails.getString("longitude"));
                FI.setmPlaceID(jsonArrayFacebookPlaces.getJSONObject(i).getString("id"));
                mFacebookItems.add(FI);
            }
            return mFacebookItems;
        }
    }
}
