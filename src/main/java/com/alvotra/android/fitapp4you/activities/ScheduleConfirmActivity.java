/*
 * Shows the confirmation screen after a class sign-up and lets the user share the event or add it
 * to a calendar. onCreate copies the event fields from the launching Intent into fields that every
 * later handler reads, then binds views, styles the action bar, wires the three buttons and fills
 * in the text. Both share buttons branch on the stored login type: for Facebook they post to the
 * feed or fetch the friend list through the Graph API, and for Twitter they hand off to
 * TwitterPost or TwitterFriends. When the Facebook publish permission is missing, the action is
 * recorded in flags and resumed from onSessionStateChange once the session reports an updated
 * token.
 */
package com.alvotra.android.fitapp4you.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.fitapputils.workers.GiveLoyalty;
import com.alvotra.android.fitapp4you.twitter.TwitterFriends;
import com.alvotra.android.fitapp4you.twitter.TwitterPost;
import com.alvotra.android.fitapp4you.utils.Constants;
import com.alvotra.android.fitapp4you.utils.GymColor;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ScheduleConfirmActivity extends SherlockActivity {

    private TextView mStartDateTime, mLocation, mInstructor, mSignedUpFor,
                     mDateText, mLocationText, mInstructorText;

    private Button mInvitationBtn, mOpenInvitationBtn, mAddCalendarBtn;

    private SharedPreferences mPrefs;

    private Context mContext;
    private ProgressDialog dialog;

    private GoogleAnalytics                                 mGaInstance;
    private Tracker                                         mGaTracker;

    /**
     * mDateYear and mEventTime are joined and parsed into mCalendarDate, while mEventDate and
     * mEventTime are what users see in labels and share messages; mRealEventDate is only forwarded
     * in Intents.
     */
    private String    mEventDate, mEventName, mEventTime,
                      mRealEventDate, mInstructorName,
                      mLocationName, mEventDesc, mDateYear;

    private Date      mCalendarDate, mStartTime;
    private int       mEventID, mTextColor;
    private ActionBar mActionBar;

    /**
     * Created in onCreate with the callback below; in this class only onActivityResult is
     * forwarded to it.
     */
    private UiLifecycleHelper uiHelper;
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session,
                         SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * pendingPublishReauthorization marks an outstanding publish-permission request, and
     * openInvitation or inviteFriends records which action to resume once it is granted; each
     * action flag is cleared only after its request succeeds.
     */
    private boolean pendingPublishReauthorization = false;
    private boolean openInvitation = false;
    private boolean inviteFriends = false;

    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * Publish permission needed to post to the user's feed; sendOpenInvitation checks it against
     * the session with isSubsetOf.
     */
    private static final List<String> PERMISSIONS =
            Arrays.asList("publish_stream");



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule_confirm);

        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getDefaultTracker();
        mContext = this;
        uiHelper = new UiLifecycleHelper(this, callback);

        // Order matters: bindListeners parses mDateYear and mEventTime from getExtras,
        // initActionBar reads mPrefs set in bindResources, and initData needs the views and
        // mTextColor from bindResources.
        this.getExtras();
        this.bindResources();
        this.initActionBar();
        this.bindListeners();
        this.initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPrefs = getSharedPreferences(Constants.BDMConstant,
                     Context.MODE_PRIVATE);

        // Replaying the current session state lets a token update that arrived while the screen
        // was paused still resume a pending invitation.
        if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
            Session session = Session.getActiveSession();
            if (session != null &&
                    (session.isOpened() || session.isClosed()) ) {
                onSessionStateChange(session, session.getState(), null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With a stored gym name "A" the screen name is "A/Schedule/Detail/Confirm"; with none it
        // is "/Schedule/Detail/Confirm". mPrefs is already set in onCreate before this runs.
        mGaTracker.sendView(mPrefs.getString(Constants.GYM_NAME, "") +
                "/Schedule/Detail/Confirm");
        GAServiceManager.getInstance().dispatch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returned result locks the screen to portrait, whatever the login type.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mPrefs = getSharedPreferences(Constants.BDMConstant,
                Context.MODE_PRIVATE);
        if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
            // Facebook login and permission dialogs report back here; the helper updates the
            // session, which then calls callback.
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only OPENED_TOKEN_UPDATED with a pending request resumes work, so a plain open session
        // does nothing here; openInvitation is tested first, so if both flags are set only the
        // open invitation is resent.
        if (state.isOpened()) {
            if(pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                pendingPublishReauthorization = false;
                if(openInvitation) {
                    sendOpenInvitation();
                } else if (inviteFriends) {
                    inviteFriends();
                }
            }
        } else if (state.isClosed()) {

        }
    }

    private void bindResources() {

        mStartDateTime   = (TextView) findViewById(R.id.confirm_startdatetimetext);
        mLocation        = (TextView) findViewById(R.id.confirm_locationtext);
        mInstructor      = (TextView) findViewById(R.id.confirm_instructortext);
        mSignedUpFor     = (TextView) findViewById(R.id.confirm_signedupfor);
        mDateText        = (TextView) findViewById(R.id.confirm_startdatetime);
        mLocationText    = (TextView) findViewById(R.id.confirm_location);
        mInstructorText  = (TextView) findViewById(R.id.confirm_teacher);

        mPrefs = getSharedPreferences(Constants.BDMConstant,
                Context.MODE_PRIVATE);

        mInvitationBtn = (Button) findViewById(R.id.confirm_invitebutton);
        mOpenInvitationBtn = (Button)findViewById(R.id.confirm_openinvitation_button);
        mAddCalendarBtn = (Button)findViewById(R.id.confirm_addcalendar_button);

        // Only the two share buttons get the gym colour; the same colour is kept in mTextColor for
        // the labels set in initData.
        GymColor gymColor = new GymColor(mContext);
        gymColor.setButtonColor(mInvitationBtn);
        gymColor.setButtonColor(mOpenInvitationBtn);

        mTextColor = gymColor.getColor();
    }

    private void bindListeners() {
        mInvitationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriends();
            }
        });

        mOpenInvitationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is made on every click and shown only for Facebook logins, because
                // only the Facebook branch of sendOpenInvitation dismisses it.
                dialog = new ProgressDialog(mContext);

                dialog.setCancelable(false);
                dialog.setMessage("Open uitnodiging versturen...");

                if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
                    dialog.show();
                }

                sendOpenInvitation();
            }
        });

        // Parsed once when the listeners are bound, using the pattern "dd-MM-yyyy HH:mm", so
        // mDateYear must hold the date as day-month-year and mEventTime as 24-hour hours:minutes.
        // On ParseException only the stack trace is printed.
        try {
            mCalendarDate = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH)
                    .parse(mDateYear + " " + mEventTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mAddCalendarBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_EDIT with the event MIME type opens a calendar editor prefilled
                        // with the start time in epoch milliseconds, the gym name as location and
                        // the class name as title; no end time is passed.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra("beginTime",
                                mCalendarDate.getTime());
                        intent.putExtra("allDay", false);

                        intent.putExtra("eventLocation", mPrefs.getString(Constants.GYM_NAME, ""));
                        intent.putExtra("title", mEventName);
                        intent.putExtra("realDate", mRealEventDate);

                        startActivity(intent);
                    }
                }
        );
    }

    /**
     * Returns true when every element of subset occurs in superset, so an empty subset always
     * yields true; checks one contains call per element.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts an open invitation for this event on the user's Facebook feed or Twitter account, then
     * creates a GiveLoyalty for "send_open_invitation" with the event id.
     */
    private void sendOpenInvitation() {
        if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
            Session session = Session.getActiveSession();
            // Set before the permission check so that onSessionStateChange knows to call this
            // method again after reauthorization.
            openInvitation = true;

            if (session != null) {
                List<String> permissions = session.getPermissions();
                if (!isSubsetOf(PERMISSIONS, permissions)) {
                    // The permission request may be declined, so the progress dialog goes now.
                    dialog.dismiss();
                    // The early return below skips GiveLoyalty, so loyalty is given only when the
                    // resumed call goes through.
                    pendingPublishReauthorization = true;
                    Session.NewPermissionsRequest newPermissionsRequest
                            = new Session.NewPermissionsRequest(this, PERMISSIONS);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                    return;
                } else {
                    Bundle postParams = new Bundle();
                    // The message is built from the event name, date and time, the stored gym name
                    // and the stored gym Facebook value.
                    postParams.putString("message",
                            "Wie gaat er mee naar " + mEventName + " op " +
                                    mEventDate + " om " + mEventTime + " bij " +
                                    mPrefs.getString(Constants.GYM_NAME, "") + " " +
                                    mPrefs.getString(Constants.GYM_FACEBOOK, "") + "!? " +
                                    "Check hun nieuwe app! - Connect to be fit!");

                    // The dialog is dismissed on both outcomes, but openInvitation is cleared only
                    // on success, so it stays set after an error.
                    Request.Callback callback = new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Toast.makeText(mContext.getApplicationContext(),
                                        error.getErrorMessage(),
                                        Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            } else {
                                Toast.makeText(mContext.getApplicationContext(),
                                        "Open uitnodiging verstuurd",
                                        Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                openInvitation = false;
                            }
                        }
                    };

                    // Sent as a POST to the "me/feed" Graph path in a RequestAsyncTask, so the
                    // network call does not run on the UI thread.
                    Request request = new Request(session, "me/feed", postParams,
                            HttpMethod.POST, callback);
                    RequestAsyncTask task = new RequestAsyncTask(request);
                    task.execute();
                }
            } else {
                // With no active session the dialog is dismissed and execution still falls through
                // to GiveLoyalty.
                dialog.dismiss();
            }
        } else if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {
            // TwitterPost receives the two status texts in this order, plus the tweet text built
            // from the event and the stored gym Twitter value.
            ArrayList<String> values = new ArrayList<String>();
            values.add("Tweet plaatsen op Twitter...");
            values.add("Tweet geplaatst op Twitter");
            TwitterPost twitterPost = new TwitterPost(mContext, values);
            twitterPost.execute("Wie gaat er mee naar " + mEventName + " bij " +
                    mPrefs.getString(Constants.GYM_TWITTER, "") + " op " +
                    mEventDate + " om " + mEventTime + "!? Check hun nieuwe app! - " +
                    " #connecttobefit");
        }

        // Runs at the end of every call that does not return early, whatever the login type,
        // including types that match neither branch.
        new GiveLoyalty(mContext, "send_open_invitation",
                String.valueOf(mEventID));
    }

    /**
     * For Facebook, fetches the friend list with id, name and picture and opens
     * InviteFriendsActivity with the raw JSON and the event fields; for Twitter, hands the event
     * fields and the stored user id to TwitterFriends.
     */
    private void inviteFriends() {
        if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
            Session session = Session.getActiveSession();
            // Recorded so that onSessionStateChange can re-run this method after a
            // reauthorization; it is cleared only after a successful fetch.
            inviteFriends = true;

            // Without an active session nothing is fetched and no message is shown.
            if (session != null) {
                Bundle postParams = new Bundle();

                postParams.putString("fields", "id,name,picture");

                Request.Callback callback = new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        // A failed request carries no graph object
                        JSONObject graphResponse = response.getGraphObject() != null
                                ? response.getGraphObject().getInnerJSONObject()
                                : null;

                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Toast.makeText(mContext.getApplicationContext(),
                                    error.getErrorMessage(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The friend list travels as a JSON string in "JSONString", and the
                            // event fields travel under the same keys they were read with
                            // elsewhere in this class.
                            Intent intent = new Intent(mContext, InviteFriendsActivity.class);
                            intent.putExtra("JSONString", graphResponse.toString());
                            intent.putExtra("eventID", mEventID);
                            intent.putExtra("eventDate", mEventDate);
                            intent.putExtra("eventName", mEventName);
                            intent.putExtra("eventTime", mEventTime);
                            intent.putExtra("realDate", mRealEventDate);
                            startActivity(intent);

                            inviteFriends = false;
                        }
                    }
                };

                Request request = new Request(session, "me/friends", postParams,
                        HttpMethod.GET, callback);
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        } else if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {
            // TwitterFriends receives the fields positionally: event id as text, date, name, time,
            // then the real date.
            ArrayList<String> values = new ArrayList<String>();
            values.add(String.valueOf(mEventID));
            values.add(mEventDate);
            values.add(mEventName);
            values.add(mEventTime);
            values.add(mRealEventDate);
            TwitterFriends twitterFriends = new TwitterFriends(mContext, values);
            // The stored Twitter user id must be a decimal number; Long.parseLong throws
            // NumberFormatException on the empty default.
            twitterFriends.execute(Long.parseLong(
                    mPrefs.getString(Constants.TWITTER_USER_ID, "")));
        }
    }

    /**
     * Without extras every event field keeps its default, null for strings and 0 for mEventID.
     * Note that the "startDate" extra feeds mEventDate while the "eventDate" extra feeds
     * mRealEventDate.
     */
    private void getExtras() {
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            mEventID = bundle.getInt("eventID");
            mEventDate = bundle.getString("startDate");
            mEventName = bundle.getString("eventName");
            mEventTime = bundle.getString("startTime");
            mDateYear = bundle.getString("startDateYear");
            mInstructorName = bundle.getString("instructorName");
            mLocationName = bundle.getString("locationName");
            mEventDesc = bundle.getString("eventDesc");
            mRealEventDate = bundle.getString("eventDate");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home icon closes the screen; returning false for any other item leaves it unhandled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }

    private void initActionBar() {

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setIcon(R.drawable.icon_back);

        // The stored colour is hex without alpha; subtracting 0x1000000 from a 24-bit value yields
        // the same colour with alpha 0xFF, so "102030" parses to 0x102030 and becomes 0xFF102030.
        // An empty stored value falls back to the built-in hex string.
        if(!mPrefs.getString(Constants.GYM_COLOR_1, "").equals("")) {
            mActionBar.setBackgroundDrawable(new ColorDrawable(Integer
                    .parseInt(mPrefs.getString(Constants.GYM_COLOR_1,
                            "0082c7"), 16) - 0x1000000));
        } else {
            mActionBar.setBackgroundDrawable(new ColorDrawable(Integer
                    .parseInt("0082c7", 16) - 0x1000000));
        }

        mActionBar.setTitle("Bevestiging");

        // Applies to API levels above ICE_CREAM_SANDWICH only: it finds the home ImageView and
        // gives it an 8-pixel right margin, in raw pixels rather than dp.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ImageView logo = (ImageView)findViewById(android.R.id.home);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 8, 0);
            logo.setLayoutParams(params);
        }
    }

    private void initData() {
        // The four label views take the gym colour; the values beside them show the event data
        // read from the extras.
        mSignedUpFor.setTextColor(mTextColor);
        mDateText.setTextColor(mTextColor);
        mLocationText.setTextColor(mTextColor);
        mInstructorText.setTextColor(mTextColor);

        mSignedUpFor.setText(getResources().getString(R.string.signedup)
                + " " + mEventName);
        mStartDateTime.setText(mEventDate + " om " + mEventTime);
        mLocation.setText(mLocationName);
        mInstructor.setText(mInstructorName);

    }
}
