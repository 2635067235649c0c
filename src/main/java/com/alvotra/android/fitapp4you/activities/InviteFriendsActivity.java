/*
 * Shows the signed-in user's friends for one event, lets the user filter them by name, and sends
 * an invitation for the friend tapped. The LOGIN_TYPE preference picks the branch in most methods:
 * "facebook" builds the list from a Graph JSON string passed in the intent, and "twitter" takes a
 * ready list from the same extra. onCreate sets mPrefs first and then calls the setup steps in an
 * order where each step reads fields the earlier ones filled. A tap stores the friend in mFriendID
 * and mFriendName and starts InviteFriend; a "[]" reply shows a success dialog, while any other
 * reply falls back to a Facebook wall post (after GetData finds a nearby place) or to a tweet.
 */
package com.alvotra.android.fitapp4you.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.adapters.FacebookListViewAdapter;
import com.alvotra.android.fitapp4you.bdmsocialmedia.SocialMedia;
import com.alvotra.android.fitapp4you.bdmsocialmedia.SocialMediaFactory;
import com.alvotra.android.fitapp4you.fitapputils.workers.GiveLoyalty;
import com.alvotra.android.fitapp4you.items.FacebookItems;
import com.alvotra.android.fitapp4you.twitter.TwitterPost;
import com.alvotra.android.fitapp4you.utils.Constants;
import com.alvotra.android.fitapp4you.utils.GymColor;
import com.alvotra.android.fitapp4you.utils.MultiPartEntityUtil;
import com.alvotra.android.fitapp4you.utils.network.WebRequest;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the TextWatcher of the search box, so each edit re-filters the list through
 * onTextChanged.
 */
public class InviteFriendsActivity extends SherlockActivity implements TextWatcher {

    // Initialize variables
    private Context mContext;
    /**
     * Its LOGIN_TYPE value is compared with "facebook" and "twitter" throughout; a value that
     * matches neither skips both branches in each place.
     */
    private SharedPreferences mPrefs;
    private ActionBar mActionBar;
    private RelativeLayout mUpperLayout;

    // Init the bundle words
    private String mFriendsString, mEventName, mEventTime, mEventDate, mFriendName, mErrorMsg, mRealEventDate;
    /**
     * Read from the intent, and 0 when there are no extras; it is sent as EventId and passed to
     * GiveLoyalty as the reference.
     */
    private int mEventID;
    private JSONObject mFriendsObject;
    /**
     * mFacebookItems is built by initData from mFriendsObject, and mTwitterItems comes ready from
     * the intent. mFacebookGymItems holds the places GetData found, and only its first entry is
     * used when posting.
     */
    private ArrayList<FacebookItems> mFacebookItems, mTwitterItems, mFacebookGymItems;
    private ListView mFacebookListView;
    private EditText mSearch;

    /**
     * Set on each list tap and read later by the invite tasks and the Facebook post tags, so it
     * refers to the most recently tapped friend.
     */
    private Long mFriendID;

    // Declare Facebook dialog
    private WebDialog feedDialog;
    private ProgressDialog dialog;

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

    /**
     * Static, but filled from resources in bindResources; InviteFriend joins it with
     * mDataURLMessages and /invitations to build the post URL.
     */
    private static String BASE_URL = null;
    private String mDataURLMessages = null;

    public InviteFriendsActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitefriends);

        mContext = this;

        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getDefaultTracker();

        // Must be set before getExtras and bindResources, because both read LOGIN_TYPE from it.
        mPrefs = getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);

        // Get data bundle
        getExtras();

        // Get the resources
        bindResources();

        // Initialize sticky actionbar
        initActionBar();

        // Attached only after bindResources has found mSearch; initData runs after it, so the
        // first list comes from initData rather than from a text change.
        mSearch.addTextChangedListener(this);

        // Set the data to the views
        initData();
    }

    @Override
    protected void onStart() {
        // Each start reports a screen view whose path begins with the stored gym name, which is
        // empty when GYM_NAME is unset.
        super.onStart();
        // Start request google analytics
        mGaTracker.sendView(mPrefs.getString(Constants.GYM_NAME, "") + "/Schedule/Detail/Confirm/Invite");
        // Sends the queued analytics hit right away instead of waiting for the next scheduled
        // dispatch.
        GAServiceManager.getInstance().dispatch();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored; a returning activity only causes the screen to
        // be locked to portrait.
        super.onActivityResult(requestCode, resultCode, data);
        // Set activity to potrait mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes nothing into outState; it only loads the same preferences into mPrefs again.
        super.onSaveInstanceState(outState);
        mPrefs = getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);

    }

    /**
     * This method gets the views from the xml layout files.
     */
    private void bindResources() {

        // Only the Facebook login passes a JSON string; on a JSONException the stack trace is
        // printed and mFriendsObject stays unset.
        if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
            try {
                mFriendsObject = new JSONObject(mFriendsString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        mFacebookListView = (ListView) findViewById(R.id.invite_listview);
        mSearch = (EditText) findViewById(R.id.friendinvite_searchbox);
        // Read once per creation and used later by InviteFriend when it builds the request URL.
        BASE_URL = getResources().getString(R.string.base_url);
        mDataURLMessages = getResources().getString(R.string.data_url_messages);
        mUpperLayout = (RelativeLayout) findViewById(R.id.gymselect_upperlayout);

    }

    /**
     * Checking if the application get bundle items
     */
    private void getExtras() {

        // Checking if there are extra's from the previous activity.
        Bundle extras = getIntent().getExtras();

        // Without extras, every event string stays null and mEventID stays 0.
        if (extras != null) {
            if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
                mFriendsString = extras.getString("JSONString");
            } else if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {
                // Uses the same JSONString key as the Facebook case, but here the extra holds a
                // serialized list of FacebookItems instead of text; the cast is unchecked.
                mTwitterItems = (ArrayList<FacebookItems>) getIntent().getSerializableExtra("JSONString");
            }

            mEventDate = extras.getString("eventDate");
            mEventID = extras.getInt("eventID");
            mEventName = extras.getString("eventName");
            mEventTime = extras.getString("eventTime");
            mRealEventDate = extras.getString("realDate");
        }
    }

    /*
     * The onOptionsItemSelected event is used to check if there's one of the buttons on the
     * ActionBar clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home icon is handled, and it closes the screen; any other item returns false,
        // so it is not consumed here.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return false;

        }
    }

    /**
     * This method are the initBar element of  the actionbar.
     */
    private void initActionBar() {

        // Init the actionbar layout.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setIcon(R.drawable.icon_back);

        // Getting the color for the actionbar.
        if (!mPrefs.getString(Constants.GYM_COLOR_1, "").equals("")) {
            // The stored value is six hex digits with no alpha. 16777216 is 0x1000000, and
            // subtracting it sets the top eight bits, which makes the colour fully opaque.
            // Example: "0082c7" parses to 33479, and 33479 - 16777216 = -16743737, which is
            // 0xFF0082C7.
            mActionBar.setBackgroundDrawable(new ColorDrawable(Integer.parseInt(mPrefs.getString(Constants.GYM_COLOR_1, "0082c7"), 16) - 16777216));
        } else {
            mActionBar.setBackgroundDrawable(new ColorDrawable(Integer.parseInt("0082c7", 16) - 16777216));
        }

        // Set the title of the activity page
        mActionBar.setTitle("Vrienden uitnodigen");

        // Only above Ice Cream Sandwich does the home icon get new wrap-content layout params,
        // with an 8 pixel right margin between it and the title.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Setting the logo icon
            ImageView logo = (ImageView) findViewById(android.R.id.home);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 8, 0);
            logo.setLayoutParams(params);
        }

    }

    /**
     * The Facebook branch depends on mFriendsObject, which bindResources parsed; the Twitter
     * branch depends on mTwitterItems from getExtras.
     */
    private void initData() {
        // Colours the header with the value GymColor returns for this context.
        mUpperLayout.setBackgroundColor(new GymColor(mContext).getColor());

        if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {

            // Initiate the arraylist for displaying the contacts
            mFacebookItems = new ArrayList<FacebookItems>();

            // Each element of the Graph "data" array becomes one FacebookItems holding id, name,
            // firstname and the nested picture.data.url. The opt getters give 0 for a missing id
            // and an empty string for a missing name.
            for (int i=0; i<mFriendsObject.optJSONArray("data").length(); i++) {

                FacebookItems FI = new FacebookItems();

                FI.setmID(mFriendsObject.optJSONArray("data").optJSONObject(i).optLong("id"));
                FI.setmName(mFriendsObject.optJSONArray("data").optJSONObject(i).optString("name"));
                FI.setFirstname(mFriendsObject.optJSONArray("data").optJSONObject(i).optString("firstname"));
                FI.setmPicture(mFriendsObject.optJSONArray("data").optJSONObject(i).optJSONObject("picture").optJSONObject("data").optString("url"));

                mFacebookItems.add(FI);
            }

            initListView(mFacebookItems);

            // Sorts by name with String.compareTo, which is case-sensitive: any upper-case first
            // letter sorts before any lower-case one, so "Zoe" comes before "anna".
            Collections.sort(mFacebookItems, new Comparator<FacebookItems>() {

                public int compare(FacebookItems firstFriend,
                                   FacebookItems secondFriend) {
                    return firstFriend.getmName().compareTo(secondFriend.getmName());
                }

            });

        } else if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {

            // The Twitter list arrives ready-made, so it is shown and sorted as it is, using the
            // same name order.
            initListView(mTwitterItems);

            Collections.sort(mTwitterItems, new Comparator<FacebookItems>() {

                public int compare(FacebookItems firstFriend,
                                   FacebookItems secondFriend) {
                    return firstFriend.getmName().compareTo(secondFriend.getmName());
                }

            });

        }



    }

    /**
     * Filter the friend list when we're searching for a specific item
     * @param text the search text
     */
    private void searchData(String text) {

        ArrayList<FacebookItems> searchArray = new ArrayList<FacebookItems>();

        // Empty text shows the whole stored list again; it is the same list object, not a copy.
        if (text.length() < 1) {
            if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
                searchArray = mFacebookItems;
            } else if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {
                searchArray = mTwitterItems;
            }

        } else if (text.length() > 0) {
            // Matching is a case-insensitive substring test on the name. For example, "an" keeps
            // "Anna" and "Jan" but drops "Bob".
            if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
                for (FacebookItems item : mFacebookItems) {
                    if (item.getmName().toLowerCase().contains(text.toLowerCase())) {
                        searchArray.add(item);
                    }
                }

            } else if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {
                for (FacebookItems item : mTwitterItems) {
                    if (item.getmName().toLowerCase().contains(text.toLowerCase())) {
                        searchArray.add(item);
                    }
                }

            }
        }

        // If the login type is neither of the two known ones, searchArray stays empty and the list
        // is cleared.
        initListView(searchArray);
    }

    /**
     * Builds a new adapter and click listener on every call. The listener keeps the list it was
     * given, so positions map into the items currently shown, which may be filtered.
     */
    private void initListView(final ArrayList<FacebookItems> items) {
        FacebookListViewAdapter messageItemAdapter = new FacebookListViewAdapter(mContext, items);
        mFacebookListView.setAdapter(messageItemAdapter);

        mFacebookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Get the tag of the listview item
                mFriendID = Long.parseLong(String.valueOf(view.getTag(R.id.message_id)));

                // The task starts before mFriendName is set below, but its onPostExecute runs
                // later on the UI thread, after this handler returns, so it reads the new name.
                new InviteFriend(mContext).execute(mFriendID);

                if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {
                    // For Twitter, the name written after the @ is the item's getmPlaceID value
                    // from the shown list; other logins read it from the view tag.
                    mFriendName = items.get(position).getmPlaceID();
                } else {
                    mFriendName = (String) view.getTag(R.string.item_name);
                }

            }

        });
    }

    /**
     * Sends one invitation in the background, then in onPostExecute chooses between the success
     * dialog and the social-media fallback.
     */
    private class InviteFriend extends AsyncTask<Long, Integer, String> {

        /**
         * Set from the entity length just before the request runs, so the progress listener can
         * turn bytes sent into a percentage.
         */
        long totalSize;
        /**
         * Shadows the activity's mContext; the dialogs and GiveLoyalty in this task use this copy.
         */
        protected Context mContext;

        public InviteFriend(Context context) {
            mContext = context;
        }

        @Override
        public String doInBackground(Long... friendID) {
            // Stays empty when any exception is caught; onPostExecute treats that like a reply
            // other than "[]" and takes the fallback.
            String responseMessage = "";
            HttpClient client = new DefaultHttpClient();

            try {

                MultiPartEntityUtil.ProgressListener progressListener = new MultiPartEntityUtil.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Example: 512 of 2048 bytes gives 0.25 times 100, which is published as
                        // 25.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                };

                // URL we are uploading to
                MultiPartEntityUtil entity = new MultiPartEntityUtil(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener);
                // The URL is BASE_URL, then the messages path, then /invitations.
                HttpPost post = new HttpPost(BASE_URL + mDataURLMessages + "/invitations");

                //Security Token
                entity.addPart("SecurityToken", new StringBody(mPrefs.getString(Constants.SECURE_TOKEN, ""), Charset.forName("UTF-8")));

                // FacebookID or TwitterID
                if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
                    // The friend id is sent as FacebookId, or as TwitterId for any login other
                    // than Facebook.
                    entity.addPart("FacebookId", new StringBody(String.valueOf(friendID[0]), Charset.forName("UTF-8")));
                } else {
                    entity.addPart("TwitterId", new StringBody(String.valueOf(friendID[0]), Charset.forName("UTF-8")));
                }

                //Event ID
                entity.addPart("EventId", new StringBody(String.valueOf(mEventID), Charset.forName("UTF-8")));

                //Event date
                entity.addPart("EventDate", new StringBody(mEventDate, Charset.forName("UTF-8")));

                //Get date
                Date startDate = null;
                try {
                    // mEventDate holds no year, so the date is read from realDate (dd-MM-yyyy)
                    // to get the right weekday.
                    startDate = new SimpleDateFormat("dd-MM-yyyy").parse(mRealEventDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // If realDate could not be parsed, startDate is null and format throws. The outer
                // catch handles that, so no request is sent and the empty result is returned.
                String dateOfToday = new SimpleDateFormat("EEEE d MMMM").format(startDate);

                // Set the subject
                entity.addPart("Subject", new StringBody("Ga je mee naar "+mEventName+"?", Charset.forName("UTF-8")));

                // Set the notificationbody
                entity.addPart("Message", new StringBody("Wil je met mij naar "+mEventName+" bij "+mPrefs.getString(Constants.GYM_NAME, "")+" op "+dateOfToday, Charset.forName("UTF-8")));

                // Sent as the text "1", alongside the Dutch subject and message built from the
                // event name, the gym name and the long weekday date.
                entity.addPart("PushNotification", new StringBody("1", Charset.forName("UTF-8")));

                //Get date
                SimpleDateFormat fromFormat = new SimpleDateFormat("dd-MM-yyyy");
                // Parsed a second time, this time without its own catch, so a ParseException goes
                // to the outer handler.
                Date toDate =  fromFormat.parse(mRealEventDate);

                //Display date
                String postDate = new SimpleDateFormat("yyyy-MM-dd").format(toDate);
                // postDate reorders realDate from dd-MM-yyyy to yyyy-MM-dd; it is added as a
                // second EventDate part after the one holding mEventDate.
                Log.d("DATE", postDate);

                // Set the event date
                entity.addPart("EventDate", new StringBody(postDate, Charset.forName("UTF-8")));

                // Measured after every part is added and before execute, because the listener
                // divides by it during the upload.
                totalSize = entity.getContentLength();

                post.setEntity(entity);

                // Get the request
                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();

                // Get the response message
                responseMessage = EntityUtils.toString(resEntity);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Shuts down the client's connections in every case, whether the request succeeds
                // or throws.
                client.getConnectionManager().shutdown();
            }

            return responseMessage;
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty array means the invitation was stored
            if (result.equals("[]")) {
                // Do loyalty
                new GiveLoyalty(mContext, "send_invite", String.valueOf(mEventID));

                // Create the builder
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                // Set the alertview content
                builder.setMessage("Vriend uitgenodigd");

                // Click event for the positive button
                builder.setPositiveButton("Nog een vriend uitnodigen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Click the cancel button to dismiss the dialog
                        dialogInterface.dismiss();
                    }
                });

                // Click event for the negative button
                builder.setNegativeButton("Sluiten", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

                // Not cancelable, so the dialog closes only through its two buttons: one keeps
                // this screen open to invite another friend, and the other finishes the activity.
                builder.setCancelable(false);

                // Create the dialog
                AlertDialog dialog = builder.create();

                // Show the dialog
                dialog.show();
            } else {
                // Any reply other than "[]" ends up here, including the empty string after an
                // exception. Facebook first looks up a nearby place using the active session
                // token; Twitter posts straight away with the tapped name.
                if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
                    new GetData().execute(Session.getActiveSession().getAccessToken());
                } else if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {
                    makePostOnWall(mFriendName);
                }

            }
        }

    }

    /**
     * This method compares two collections with each other
     * @param c1 collection the first collection
     * @param c2 collection the second collection
     * @return boolean with true or false
     */
    private boolean isSubsetOf(Collection<String> c1, Collection<String> c2) {
        // Returns true when c2.contains accepts every element of c1; an empty c1 gives true, and a
        // duplicate in c1 is simply checked again.
        for (String element : c1)
            if (!c2.contains(element))
                return false;

        return true;
    }

    /**
     * This method is called when we've decided to post a message for our friend on his wall
     */
    private void makePostOnWall(String twitterName) {

        // The twitterName argument is read only in the Twitter branch; the Facebook branch uses
        // the fields mFriendID, mEventName, mEventDate, mEventTime and mFacebookGymItems instead.
        if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
            SocialMedia media = SocialMediaFactory.getMedia("facebook");
            media.uiHandler(this);

            mPrefs.getString(Constants.GYM_FACEBOOK_ID, "");

            // The observer is registered before postMessage so it receives this post's result. A
            // null error shows the confirmation with mFriendName; otherwise the error is logged
            // and a short toast asks the user to try again.
            media.registerCallObserver(new SocialMedia.OnCallComplete() {

                @Override
                public void onComplete(Object response) {

                    Response FBResponse = (Response) response;

                    if (FBResponse.getError() == null) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("Uitnodiging is verstuurd naar " + mFriendName);
                        builder.setPositiveButton("Nog een vriend uitnodigen", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Click the cancel button to dismiss the dialog
                                        dialogInterface.dismiss();
                                    }
                                });
                        builder.setNegativeButton("Sluiten", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                        builder.setCancelable(false);

                        // Create the dialog
                        AlertDialog dialog = builder.create();

                        // Show the dialog
                        dialog.show();

                    } else {
                        Log.e("Facebook", FBResponse.getError().getErrorMessage());
                        Toast.makeText(mContext, "Uitnodiging mislukt, probeer het opnieuw.", Toast.LENGTH_SHORT).show();

                    }

                }
            });

            Bundle bundle = new Bundle();
            bundle.putString("message", "Ga je mee naar " + mEventName + " op " + mEventDate + " om " + mEventTime + "? Check hun nieuwe app! - Connect to be fit!");
            bundle.putString("tags", String.valueOf(mFriendID));
            // Takes the first place from the GetData search, so this branch needs a non-empty
            // mFacebookGymItems.
            bundle.putString("place", mFacebookGymItems.get(0).getmPlaceID());
            bundle.putString("dialog", "Bezig met vriend uitnodigen...");

            media.postMessage(mContext, bundle);
        } else if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {

            // The text takes the shape "@name Ga je mee naar <event> bij <gym twitter> op <date>
            // om <time> !? - #connecttobefit"; the gym handle comes from GYM_TWITTER and is empty
            // when unset.
            final String Message = "@" + twitterName + " Ga je mee naar " + mEventName + " bij " + mPrefs.getString(Constants.GYM_TWITTER, "") + " op " + mEventDate + " om " + mEventTime + " !? - #connecttobefit";

            ArrayList<String> params = new ArrayList<String>();

            // TwitterPost receives these two texts in this order, the in-progress text first and
            // the done text second.
            params.add("Vriend uitnodigen...");
            params.add("Vriend uitgenodigd via Twitter");

            // The post is only started here. The loyalty call below runs right after, for either
            // login type, without waiting for the post's result.
            new TwitterPost(mContext, params).execute(Message);
        }

        // Do loyalty
        new GiveLoyalty(mContext, "send_invite", String.valueOf(mEventID));
    }

    /**
     * Looks up Facebook places near the gym and continues with makePostOnWall when at least one is
     * found; doInBackground returns null, and onPostExecute reads the places field instead of the
     * result.
     */
    private class GetData extends AsyncTask<String, Void, String> {

        /**
         * One WebRequest per task instance, used for its single Graph call.
         */
        WebRequest WR = new WebRequest();

        public GetData() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Search Facebook places named like the gym near its location
            String[] searchStr = mPrefs.getString(Constants.GYM_NAME, "").split(" ", 2);

            // split with limit 2 keeps only the first word for the query, so a GYM_NAME of "Fit
            // Club" searches for "fit". The search is centred on GYM_LAT,GYM_LONG with a distance
            // of 200 and uses the token passed to execute.
            String jsonUrl = "https://graph.facebook.com/search?q=" + searchStr[0].toLowerCase() + "&type=place&center=" + mPrefs.getString(Constants.GYM_LAT, "") + "," + mPrefs.getString(Constants.GYM_LONG, "") + "&distance=200&access_token=" + params[0];
            try {
                // Network and parse failures only set mErrorMsg; onPostExecute shows that message
                // when mFacebookGymItems is null or empty.
                JSONObject json = WR.getJSONFromURL(jsonUrl, false, null, null);
                parseJSON(json);


            } catch (ClientProtocolException e) {
                mErrorMsg = getResources().getString(R.string.error_network);
            } catch (UnknownHostException e) {
                mErrorMsg = getResources().getString(R.string.error_network);
            } catch (IOException e) {
                mErrorMsg = getResources().getString(R.string.error_data);
            } catch (JSONException e) {
                mErrorMsg = getResources().getString(R.string.error_data);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Do this if query succeeded
            if (mFacebookGymItems != null && mFacebookGymItems.size() > 0) {
                // makePostOnWall reads mFacebookGymItems.get(0), so it is only reached when the
                // place search returned at least one entry.
                makePostOnWall(String.valueOf(mFriendID));

            } else {

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                alert.setTitle(getResources().getString(R.string.error_title));

                alert.setMessage(mErrorMsg)
                        .setNegativeButton(getResources().getString(R.string.error_negative_btn), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = alert.create();
                alertDialog.show();

                // Cleared after it is shown, so a later run does not repeat an old message.
                mErrorMsg = "";
            }

        }

        /**
         * Replaces mFacebookGymItems with a new list only after the data array is found. Each
         * place needs location.latitude, location.longitude and id; a missing key throws
         * JSONException and leaves the places read so far in the list.
         */
        private ArrayList<FacebookItems> parseJSON(JSONObject searchResult) throws JSONException {

            JSONArray jsonArrayFacebookPlaces = searchResult.getJSONArray("data");
            mFacebookGymItems = new ArrayList<FacebookItems>();

            for (int index = 0; index < jsonArrayFacebookPlaces.length(); index++) {

                JSONObject jsonObjectDetails = jsonArrayFacebookPlaces.getJSONObject(index).getJSONObject("location");

                FacebookItems FI = new FacebookItems();

                FI.setmLatitude(jsonObjectDetails.getString("latitude"));
                FI.setmLongitude(jsonObjectDetails.getString("longitude"));
                FI.setmPlaceID(jsonArrayFacebookPlaces.getJSONObject(index).getString("id"));

                mFacebookGymItems.add(FI);

            }

            return mFacebookGymItems;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int count, int after) {
        // Runs on every edit with the whole current text, so each keystroke builds a new adapter
        // from a new filter.
        searchData(cs.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
