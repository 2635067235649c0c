/*
 * Shows one scheduled class on one date, and lets the user sign up for it or cancel, mark its
 * activity as a favorite, and share it on Facebook or Twitter. onCreate binds views and reads the
 * intent extras. getExtras then starts a GetEvent fetch, and its callback stores the fresh
 * EventItem, sets isParticipating and calls initInformation, which fills the screen and flips to
 * the content. The button handlers start the SignUpOrOff and Favorite AsyncTasks, which pass the
 * HTTP status from doInBackground to onPostExecute through the shared mHeaderCode field. The
 * Facebook session lifecycle goes to a UiLifecycleHelper only when the stored login type is
 * "facebook".
 */
package com.alvotra.android.fitapp4you.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.adapters.DetailListViewAdapter;
import com.alvotra.android.fitapp4you.adapters.HeaderImageFragmentAdapter;
import com.alvotra.android.fitapp4you.bdmsocialmedia.SocialMedia;
import com.alvotra.android.fitapp4you.bdmsocialmedia.SocialMediaFactory;
import com.alvotra.android.fitapp4you.fitapputils.interfaces.OnTaskCompleted;
import com.alvotra.android.fitapp4you.fitapputils.workers.GetEvent;
import com.alvotra.android.fitapp4you.fitapputils.workers.GiveLoyalty;
import com.alvotra.android.fitapp4you.items.ChangeItem;
import com.alvotra.android.fitapp4you.items.EventItem;
import com.alvotra.android.fitapp4you.items.MediaItem;
import com.alvotra.android.fitapp4you.utils.Constants;
import com.alvotra.android.fitapp4you.utils.FixedViewFlipper;
import com.alvotra.android.fitapp4you.utils.GymColor;
import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Screen state is rebuilt from the intent extras and the server reply on each creation. Only the
 * Facebook pending-publish flag is carried through the saved instance state.
 */
public class ScheduleDetailActivity extends SherlockActivity {
	
	/**
	 * mColorCode is the gym touch color read once in bindResources. mHeaderCode holds the status
	 * of the last HTTP response a background task got; 0 means no response arrived.
	 */
	private int mColorCode, mHeaderCode;
	
	private TextView mStartDateText, mLocationText, mNiveauText, mInstructorText, mDescriptionText, mAlsoGiven, mStartDate, mLocation, mNiveau, mInstructor;
	private ImageView mSpacerLikeGo;
	private Button mGoBtn, mLikeBtn, mAnotherFriendInviteButton;

	/**
	 * Starts as the serialized event from the intent and is replaced by the fetched one when
	 * GetEvent succeeds. initInformation only ever sees the fetched item.
	 */
	private EventItem mEventItem;
	/**
	 * Event date as dd-MM-yyyy. It is parsed by getExtras, initInformation and getDateTime, and
	 * put unchanged into the participant URLs.
	 */
	private String mEventDate;
	/**
	 * Static, but it is reassigned from resources in bindResources on every onCreate.
	 */
	private static String BASE_URL;
	private String mDataURLEvents;
	private String mDataURLLoyalty;
	private String mDataURLActivities;
	private String mTitle;
	
	private ProgressDialog dialog;
	
	private ActionBar mActionBar;
	private SharedPreferences mPrefs;
	
	/**
	 * Set from the fetched event and again after each sign-up request completes. It decides
	 * whether a Go click signs up (POST) or cancels (DELETE).
	 */
	private boolean isParticipating;
	private boolean isEventPassed;
	
	private Context mContext;
	private Activity mActivity;
	
	/**
	 * Gives the gym colors to buttons and greys out buttons that may not be used.
	 */
	private GymColor touchColor;
	
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private HeaderImageFragmentAdapter mAdapter;
	private ArrayList<MediaItem> mMediaItems;
	
	private RelativeLayout mPagerLayout;
	/**
	 * initInformation switches this to child 1 once the event data is on screen. If the fetch
	 * fails, the child the layout shows first stays visible.
	 */
	private FixedViewFlipper mViewFlipper;
	private ImageView mViewFlipImage;
	
	/**
	 * Request code checked in onActivityResult for YouTube player failures. The second code is
	 * only handed to the service-missing error dialog.
	 */
	private static final int REQ_START_STANDALONE_PLAYER = 1;
    private static final int REQ_RESOLVE_SERVICE_MISSING = 2;
    
    private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailpage);

		// The tracker is shared by onStart, the button handlers and the Favorite task.
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getDefaultTracker();
		
		mContext = this;
		mActivity = this;
		
		// The order matters. bindResources loads mPrefs and the views that getExtras and
		// initActionBar use, and initActionBar reads the title from the mEventItem that getExtras
		// set from the extras.
		bindResources();
		getExtras();
		initActionBar();
		bindListeners();
		
		// The background image is cached for one day.
		UrlImageViewHelper.setUrlDrawable(mViewFlipImage, mPrefs.getString(Constants.GYM_BACKGROUND, ""), R.drawable.introduction_bg_viewpager, DateUtils.DAY_IN_MILLIS);
		
		// The Facebook helper exists only for Facebook logins. Every other lifecycle method
		// therefore checks both the login type and that uiHelper is not null.
		if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
			if (savedInstanceState != null) {	
				// Restores the pending flag that onSaveInstanceState wrote under
				// PENDING_PUBLISH_KEY. It defaults to false.
				pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
			}
			uiHelper = new UiLifecycleHelper(this, callback);
			uiHelper.onCreate(savedInstanceState);
		}
	
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Preferences are read again, so a login type that changed while the user was on another
	    // screen is picked up here.
	    mPrefs = getSharedPreferences(Constants.BDMConstant, MODE_PRIVATE);
	    
	    if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
    	    Session session = Session.getActiveSession();
    	    // A session that is already open or closed sends no new callback, so its current state
    	    // is passed to onSessionStateChange by hand.
    	    if (session != null &&
    	           (session.isOpened() || session.isClosed()) ) {
    	        onSessionStateChange(session, session.getState(), null);
    	    }
    	
    	    if (uiHelper != null) 
    	    	uiHelper.onResume();
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Playing a YouTube video switches to sensor orientation. Every returning result locks the
	    // screen back to portrait.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    mPrefs = getSharedPreferences(Constants.BDMConstant, MODE_PRIVATE);
	    
	    if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) 
	    	if (uiHelper != null) 
	    		uiHelper.onActivityResult(requestCode, resultCode, data);
	    
	    // Only a failed start of the standalone player is handled here. A player that returns
	    // RESULT_OK needs no action.
	    if (requestCode == REQ_START_STANDALONE_PLAYER && resultCode != RESULT_OK) {
            YouTubeInitializationResult errorReason = YouTubeStandalonePlayer.getReturnedInitializationResult(data);
            // Recoverable errors get the YouTube library's own dialog. Any other reason is
            // formatted into the error_player string and shown as a toast.
            if (errorReason.isUserRecoverableError()) {
                errorReason.getErrorDialog(this, 0).show();
            } else {
                String errorMessage =
                        String.format(getString(R.string.error_player), errorReason.toString());
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
	    
	    
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    mPrefs = getSharedPreferences(Constants.BDMConstant, MODE_PRIVATE);
	    
	    if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) 
	    	if (uiHelper != null) 
	    		uiHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    mPrefs = getSharedPreferences(Constants.BDMConstant, MODE_PRIVATE);
	    if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) 
	    	if (uiHelper != null) 
	    		uiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		mPrefs = getSharedPreferences(Constants.BDMConstant, MODE_PRIVATE);
	    
	    if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
			outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
			if (uiHelper != null) 
				uiHelper.onSaveInstanceState(outState);
	    }
	}
	
	/**
	 * Only clears pendingPublishReauthorization when an OPENED_TOKEN_UPDATED state arrives while
	 * the flag is set. A closed session changes nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	if (state.isOpened()) {
    	    if (pendingPublishReauthorization && 
    	            state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
    	        pendingPublishReauthorization = false;
    	    }
    	} else if (state.isClosed()) {
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The favorite action appears only for users who have logged in some way.
		if(!mPrefs.getString(Constants.LOGIN_TYPE, "").equals("")) {
		
			
			Drawable favoriteIcon = getResources().getDrawable(R.drawable.icon_favorite_notactive);
			// The "favorite" preference is a comma-separated list of activity ids. If it is
			// absent, split returns null and indexOf on a null array gives -1, so the icon stays
			// inactive. For example, with "12,40" stored and activity 40, indexOf returns 1 and
			// the active icon is chosen.
			String favorite[] = StringUtils.split(mPrefs.getString("favorite", null), ",");
			if (ArrayUtils.indexOf(favorite, String.valueOf(mEventItem.getActivity().getId())) < 0) {
				favoriteIcon = getResources().getDrawable(R.drawable.icon_favorite_notactive);
			} else if (ArrayUtils.indexOf(favorite, String.valueOf(mEventItem.getActivity().getId())) >= 0) {
				favoriteIcon = getResources().getDrawable(R.drawable.icon_favorite_active);
			}
			
			// add(title) gives the item id 0, which is the id that onOptionsItemSelected matches
			// as the favorite action.
			menu.add(getResources().getString(R.string.favoritelesson)).setIcon(favoriteIcon)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
					MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		
		mActionBar.setIcon(R.drawable.icon_back);
		
		// The stored color is a hex RGB string. Parsing six hex digits gives a value below
		// 0x1000000, so adding 0xFF000000 sets the alpha byte to FF and makes the color fully
		// opaque. The else branch does the same with the built-in default string.
		if(!mPrefs.getString(Constants.GYM_COLOR_1, "").equals("")) {
			mActionBar.setBackgroundDrawable(new ColorDrawable(Integer.parseInt(
				(mPrefs.getString(Constants.GYM_COLOR_1, "0082c7")), 16) + 0xFF000000));
		} else {
			mActionBar.setBackgroundDrawable(new ColorDrawable(Integer.parseInt
					("0082c7", 16) + 0xFF000000));
		}
		
		mActionBar.setTitle(mEventItem.getActivity().getName());
		
		// On API levels above Ice Cream Sandwich, the home icon view gets an 8-pixel right margin
		// so that it stands apart from the title.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ImageView logo = (ImageView) findViewById(android.R.id.home);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			
			params.setMargins(0, 0, 8, 0);
			logo.setLayoutParams(params);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the screen. Case 0 is the favorite item added in
		// onCreateOptionsMenu.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case 0:
			// markFavorite rewrites the "favorite" preference at once, so the icon chosen next
			// shows the new state before the server has answered.
			markFavorite();
			
			Drawable favoriteIcon = getResources().getDrawable(R.drawable.icon_favorite_notactive);
			String favorite[] = StringUtils.split(mPrefs.getString("favorite", null), ",");
			if (ArrayUtils.indexOf(favorite, String.valueOf(mEventItem.getActivity().getId())) < 0) {
				favoriteIcon = getResources().getDrawable(R.drawable.icon_favorite_notactive);
			} else if (ArrayUtils.indexOf(favorite, String.valueOf(mEventItem.getActivity().getId())) >= 0) {
				favoriteIcon = getResources().getDrawable(R.drawable.icon_favorite_active);
			}
			
			item.setIcon(favoriteIcon);
		default:
			return false;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The screen view path is prefixed with the gym name from preferences and sent at once.
		mGaTracker.sendView(mPrefs.getString(Constants.GYM_NAME, "") + "/Events/Detail");
		GAServiceManager.getInstance().dispatch();
	}
	
	private void bindResources() {
		// The endpoint parts come from string resources. SignUpOrOff and Favorite build their
		// request URLs from them.
		BASE_URL = getResources().getString(R.string.base_url);
		mDataURLEvents = getResources().getString(R.string.data_url_events);
		mDataURLLoyalty = getResources().getString(R.string.data_url_loyalty);
		mDataURLActivities = getResources().getString(R.string.data_url_activity);
		
		mPrefs = getSharedPreferences(Constants.BDMConstant, MODE_PRIVATE);
		
		//Textviews
		mStartDateText = (TextView) findViewById(R.id.detailpage_startdatetext); 
		mLocationText = (TextView) findViewById(R.id.detailpage_locationnametext);
		mNiveauText = (TextView) findViewById(R.id.detailpage_niveautext);
		mInstructorText = (TextView) findViewById(R.id.detailpage_teachernametext);
		mDescriptionText = (TextView) findViewById(R.id.detailpage_contenttext);
		mAlsoGiven = (TextView) findViewById(R.id.detailpage_textview_alsogiven);
		mStartDate = (TextView) findViewById(R.id.detailpage_starttime);
		mLocation = (TextView) findViewById(R.id.detailpage_location);
		mNiveau = (TextView) findViewById(R.id.detailpage_niveau);
		mInstructor = (TextView) findViewById(R.id.detailpage_teacher);
		mAnotherFriendInviteButton = (Button) findViewById(R.id.avtivity_detail_button_invite_another_friend);
		
		//Touch Color
		touchColor = new GymColor(mContext);
		
		//Buttons
		mGoBtn = (Button) findViewById(R.id.detailpage_gobtn);
		touchColor.setLineColorWithGymTouchColor(mGoBtn, true);
		touchColor.setLineColorWithGymTouchColor(mAnotherFriendInviteButton, true);
		mLikeBtn = (Button) findViewById(R.id.detailpage_likebtn);
		touchColor.setLineColorWithGymTouchColor(mLikeBtn, true);
		
		//ViewPager
		mPagerLayout = (RelativeLayout) findViewById(R.id.activity_detail_imagepagerlayout);
		mViewFlipper = (FixedViewFlipper) findViewById(R.id.detailpage_viewflip);
		
		mSpacerLikeGo = (ImageView) findViewById(R.id.detailpage_imageview_likego);
		
		// Must run after touchColor is built. initInformation later uses this to color the label
		// views.
		mColorCode = touchColor.getColor();
		
		mViewFlipImage = (ImageView) findViewById(R.id.viewFlipImage);
        
	}
	
	private void bindListeners() {
		// The Go button toggles sign-up. It acts on the isParticipating value from before the
		// click.
		mGoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Coach-club gyms whose coach is not yet activated get the coach dialog instead of
				// a request.
				if(mPrefs.getBoolean(Constants.COACH_CLUB, false) == true && 
						mPrefs.getBoolean(Constants.COACH_ACTIVATED, false) == false) {
					coachDialog();
				} else {
					String loginType = mPrefs.getString(Constants.LOGIN_TYPE, "");
					
					// The argument true signs up and false cancels. isParticipating only changes
					// in onPostExecute, so the two checks below still see the value from before
					// the click.
					new SignUpOrOff().execute(!isParticipating);
					
					if(!isParticipating)
						conformSocialActionDialog(loginType);
					
					if (!isParticipating) {
						mGaTracker.send(
								mPrefs.getString(Constants.GYM_NAME, "") + "/" + mEventItem.getActivity().getName() + "/Signedup", null);
					}
					
					// The event item is flipped at once, while isParticipating waits for the
					// server status.
					mEventItem.setParticipating(isParticipating ? false : true);
				}
				
			}
		});
		
		mLikeBtn.setVisibility(View.VISIBLE);
		mSpacerLikeGo.setVisibility(View.VISIBLE);
		
		// Like builds a share message for the current login type. Facebook and Twitter get
		// different wording, and any other login type gets the login prompt instead.
		mLikeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//if user logged in, if not make a dialog
				if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
					likeSchedule("Ik vind "+mEventItem.getActivity().getName()+" op "+getDateTime()[0]+" om "+
				getDateTime()[1]+" bij "+mPrefs.getString(Constants.GYM_NAME, "")
				+" ("+mPrefs.getString(Constants.GYM_FACEBOOK, "")+")"+" leuk. - Connect to be fit!'", true);
					
				} else if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("twitter")) {
					likeSchedule(mEventItem.getActivity().getName()+" op "+getDateTime()[0]+" om "+
							getDateTime()[1]+" bij "+
				mPrefs.getString(Constants.GYM_TWITTER, "")+" is leuk!"+" -  #connecttobefit", true);
				} else {
					makeDialog();
				}
				
				// The "liked" event is tracked on every click, even when only the login prompt was
				// shown.
				mGaTracker.send(
						mPrefs.getString(Constants.GYM_NAME, "") + "/" + mEventItem.getActivity().getName() + "/liked", null);
			}
		});
		
		mAnotherFriendInviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextActivity();
			}
		});
		
		// Opens the staff page for this event's instructor by id.
		mInstructorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScheduleDetailActivity.this, StaffDetailActivity.class);
				intent.putExtra("staffID", mEventItem.getInstructor().getId());
				startActivity(intent);
			}
		});
		
		// Opens the facility page for this event's location by id.
		mLocationText.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
			Intent intent = new Intent(ScheduleDetailActivity.this, FacilityDetailActivity.class); 
			intent.putExtra("facilityID", mEventItem.getFacility().getId()); 
			 startActivity(intent); } 
			 });
	}
	
	/**
	 * Acts only for Twitter or Facebook logins. For any other type no dialog and no confirmation
	 * screen follow. Both answers open the confirmation screen, and "Ja" posts the sign-up message
	 * first.
	 */
	private void conformSocialActionDialog(final String type) {
		
		if(type.equals("twitter") || type.equals("facebook")) {
		
			AlertDialog.Builder conformDialog = new AlertDialog.Builder(mContext);
			
			conformDialog.setTitle("Connect to be fit");
			conformDialog.setMessage("Deze aanmelding ook delen op " + type + "?");
			
			conformDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Go stays unclickable until the SignUpOrOff onPostExecute makes it clickable
					// again.
					mGoBtn.setClickable(false);
					if(type.equals("facebook"))
						likeSchedule("Ik heb mij aangemeld voor "+mEventItem.getActivity().getName()+" op "+getDateTime()[0]+" om "+
										getDateTime()[1]+" bij "+mPrefs.getString(Constants.GYM_NAME, "")
										+" ("+mPrefs.getString(Constants.GYM_FACEBOOK, "")+") - Connect to be fit!",
										false);
					else if(type.equals("twitter"))
						likeSchedule("Ik ga naar "+mEventItem.getActivity().getName()+" op "+getDateTime()[0]+" om "+
								getDateTime()[1]
								+" bij  "+mPrefs.getString(Constants.GYM_TWITTER, "")+" #connecttobefit",
								false);
					
					nextActivity();
				}
			});
			
			conformDialog.setNegativeButton("Nee",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nextActivity();
				}
			});
			
			// The dialog cannot be dismissed without a choice, so one of the two paths to
			// nextActivity always runs.
			conformDialog.setCancelable(false);
			conformDialog.create();
			conformDialog.show();
		}
	}
	
	/**
	 * "Not now" only dismisses the dialog. The profile button sets the static
	 * MainActivity.goToProfile flag and finishes this screen.
	 */
	private void coachDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// set title
		alertDialogBuilder.setTitle(getString(R.string.general_dialog_title_error));
		
		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.coach_dialog_message))
				.setPositiveButton(getString(R.string.coach_dialog_button_notnow),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.coach_dialog_button_toprofile),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MainActivity.goToProfile = true;
						mActivity.finish();
					}
				});

		alertDialogBuilder.show();
	}
	
	/**
	 * The login prompt for likes. Inloggen opens LoginActivity and leaves this screen open; the
	 * negative button only dismisses the dialog.
	 */
	private void makeDialog() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setMessage("Om van deze functie gebruik te kunnen maken, moet je ingelogd zijn met Facebook of Twitter.").setCancelable(false).
		setPositiveButton("Inloggen", new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int id) {
			startActivity(new Intent(mContext, LoginActivity.class));
		}
		}).setNegativeButton(getResources().getString(R.string.error_negative_btn), new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int id) {
		dialog.dismiss();
		}
		});
							
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	/**
	 * Reads the "event" and "date" extras, then fetches the current version of the event from the
	 * server.
	 */
	private void getExtras() {
		Bundle extras = getIntent().getExtras();
		
		if(extras != null) {
			mEventItem = (EventItem) extras.getSerializable("event");
			mEventDate = extras.getString("date");
			
			GetEvent fetcher = new GetEvent();
			fetcher.registerObserver(new OnTaskCompleted<EventItem>() {

				@Override
				public void onTaskCompleted(EventItem item, Exception e) {
					// If the fetch fails, nothing is shown: initInformation does not run and the
					// view flipper keeps its first child.
					if(e == null) {
						mEventItem = item;
						isParticipating = mEventItem.isParticipating();
						initInformation();
					}
				}
				
			});
			try {
				// The date is converted from dd-MM-yyyy to yyyy-MM-dd for the URL path. A date
				// that does not parse skips the fetch, and the stack trace is printed.
				Date d = new SimpleDateFormat("dd-MM-yyyy").parse(mEventDate);
				fetcher.execute(
						mContext.getResources().getString(R.string.base_url),
						mContext.getString(R.string.data_url_events)
							+ "/" + mEventItem.getId() + "/" + new SimpleDateFormat("yyyy-MM-dd").format(d)
							+ "?SecurityToken=" + mPrefs.getString(Constants.SECURE_TOKEN, ""));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills every view from mEventItem and sets the enabled state of Go. It may run only after the
	 * fetched event is stored.
	 */
	private void initInformation() {
		// Set color on texts
		mAlsoGiven.setTextColor(mColorCode);
		mStartDate.setTextColor(mColorCode);
		mLocation.setTextColor(mColorCode);
		mNiveau.setTextColor(mColorCode);
		mInstructor.setTextColor(mColorCode);
		
		// parse start date and -time
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
					new Locale("nl_NL"));
			// This parse only checks that the start time is HH:mm:ss. A ParseException skips the
			// rest of this try block, including the button text and the date line.
			sdf.parse(mEventItem.getStartTime());

			SimpleDateFormat sdfs = new SimpleDateFormat(
					"dd-MM-yyyy HH:mm:ss");
			// Combines the event date and start time. Once the current time is past that moment,
			// Go is disabled and dimmed to half opacity.
			Date sTime = sdfs.parse(mEventDate + " "
					+ mEventItem.getStartTime());

			Date currentDate = new Date();

			touchColor.setLineColorWithGymTouchColor(mGoBtn, !isParticipating);
			
			if(currentDate.after(sTime)) {
				touchColor.setTouchDisabled(mGoBtn);
				mGoBtn.setClickable(false);
				setAlpha(mGoBtn, 0.5f);
			} 

			// if participating, change text on button
			if (isParticipating) {
				mGoBtn.setText("Afmelden");
				mAnotherFriendInviteButton.setVisibility(View.VISIBLE);
			} else {
				mGoBtn.setText(mEventItem.getActivity().getButtonText());
				mAnotherFriendInviteButton.setVisibility(View.GONE);
			}

			// if user is not logged in, disable button
			if (mPrefs.getString(Constants.LOGIN_TYPE, "").equals("email")
					|| mPrefs.getString(Constants.LOGIN_TYPE, "").equals("")) {
				touchColor.setTouchDisabled(mGoBtn);
				mGoBtn.setClickable(false);
				setAlpha(mGoBtn, 0.5f);
			}

			String[] dateTime = getDateTime();
			// Joins the formatted weekday date and the HH:mm time from getDateTime.
			mStartDateText.setText(dateTime[0] + " om " + dateTime[1]);

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// set information details
		mLocationText.setText(mEventItem.getFacility().getTitle());
		mNiveauText.setText(mEventItem.getActivity().getLevel());
		
		// The instructor row is hidden when the event says the instructor should not be shown. The
		// gym-wide setting below can hide it too.
		if(mEventItem.getInstructor().isShowInstructor()) {
			mInstructorText.setText(mEventItem.getInstructor()
					.getFirstname()
					+ " "
					+ mEventItem.getInstructor().getLastname());
		} else {
			mInstructor.setVisibility(View.GONE);
			mInstructorText.setVisibility(View.GONE);
		}
		
		mDescriptionText.setText(Html.fromHtml(mEventItem.getActivity()
				.getDescription()));
		
		// Show activity media
		mMediaItems = mEventItem.getActivity().getMedias();
		
		// The media pager is one quarter of the display height tall; a 1280-pixel-high display
		// gives 320. With no media, the whole pager layout is hidden.
		if (mMediaItems.size() > 0) {
			mAdapter = new HeaderImageFragmentAdapter(this, mMediaItems);

			mPager = (ViewPager) findViewById(R.id.pager);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, getWindowManager().getDefaultDisplay().getHeight() / 4);
			mPager.setLayoutParams(params);

			mPager.setAdapter(mAdapter);
			// Asks the parent not to intercept touches, so horizontal swipes reach the pager.
			// Returning false still lets the pager handle the event itself.
			mPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mPager.getParent().requestDisallowInterceptTouchEvent(
							true);
					return false;
				}
			});

			// count is the index of the touched page in mMediaItems. YouTube items open the
			// standalone player, and Vimeo items open the player URL with ACTION_VIEW.
			mAdapter.setOnYoutubeClickListener(new HeaderImageFragmentAdapter.onYoutubeClickListener() {

				@Override
				public Integer onIconTouch(Integer count) {
					
					MediaItem m = mMediaItems.get(count);
					
					if(m.getType().equals(MediaItem.TYPE_YOUTUBE)) { //youtube video
						
						Intent intent = YouTubeStandalonePlayer.createVideoIntent(
				                mActivity, "YOUR_YOUTUBE_API_KEY", mMediaItems.get(count).getResourceCode(), 0, true, true);
								if (intent != null) {
						            // If no activity can handle the player intent, the YouTube
						            // library's service-missing dialog is shown instead.
						            if (canResolveIntent(intent)) {
						                // Sensor orientation lets the video rotate.
						                // onActivityResult locks portrait again on return.
						                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						                startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
						                mGaTracker.send(mPrefs.getString(Constants.GYM_NAME, "") + "/about/watched video", null);
						            } else {
						                // Could not resolve the intent - must need to install or update the YouTube API service.
						                YouTubeInitializationResult.SERVICE_MISSING
						                        .getErrorDialog(mActivity, REQ_RESOLVE_SERVICE_MISSING).show();
						            }
						        }
					} else if(m.getType().equals(MediaItem.TYPE_VIMEO)) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://player.vimeo.com/video/"+m.getResourceCode())));
					}
					return null;
				}
			});
			
			
			CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
			// A single image needs no page dots, so the indicator is hidden below two items.
			if(mMediaItems.size() < 2)
				indicator.setVisibility(View.GONE);
			mIndicator = indicator;
			
			indicator.setViewPager(mPager);
	        // Sizes are given in dp and turned into pixels; at density 2 the radius becomes 16 px
	        // and the stroke 2 px.
	        final float density = getResources().getDisplayMetrics().density;
	        indicator.setRadius(8 * density);
	        indicator.setStrokeWidth(1 * density);
	        indicator.setStrokeColor(Color.WHITE);
	        indicator.setFillColor(Color.WHITE);
		} else if (mMediaItems.size() == 0) {
			mPagerLayout.setVisibility(View.GONE);
		}

		// set all change state things
		if (mEventItem.getChangeItem() != null) {
			ChangeItem changeItem = mEventItem.getChangeItem();

			Date newStartDate = null;
			// Start times are compared as raw strings, so only an actually different time string
			// counts as a change.
			if (!mEventItem.getStartTime().equals(changeItem.getStartTime())) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
							new Locale("nl_NL"));
					newStartDate = sdf.parse(changeItem.getStartTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				mStartDateText.setText(mEventItem.getStartDate()
						+ " om "
						+ new SimpleDateFormat("HH:mm")
								.format(newStartDate));
				mStartDateText.setTextColor(Color.RED);
			}

			if (!mEventItem.getFacility().getId()
					.equals(changeItem.getFacilityID())) {
				mLocationText.setText(changeItem.getFacility().getTitle());
				mLocationText.setTextColor(Color.RED);
			}

			if (!mEventItem.getInstructor().getId()
					.equals(changeItem.getInstructorID())) {
				mInstructorText.setText(changeItem.getInstructor()
						.getFirstname()
						+ " " + changeItem.getInstructor().getLastname());
				mInstructorText.setTextColor(Color.RED);
			}

			if (!mEventItem.getFacility().getId()
					.equals(changeItem.getFacilityID())) {
				mLocationText.setText(changeItem.getFacility()
						.getTitle());
				mLocationText.setTextColor(Color.RED);
			}

			// A canceled event cannot be signed up for, so Go is disabled and dimmed.
			if (mEventItem.getChangeItem().getType().equals("canceled")) {
				touchColor.setTouchDisabled(mGoBtn);
				mGoBtn.setClickable(false);
				setAlpha(mGoBtn, 0.5f);
			}
		}
		
		// The gym setting defaults to true. When it is false, the instructor text, label and image
		// are all hidden.
		if(mPrefs.getBoolean(Constants.GYM_SHOW_INSTRUCTORS, true) == false) {
			mInstructorText.setVisibility(View.GONE);
			View i = findViewById(R.id.detailpage_teacher);
			i.setVisibility(View.GONE);
			
			View s = findViewById(R.id.detailpage_teacher_image);
			s.setVisibility(View.GONE);
		}
		

		// Related events are sorted by EventItem's natural order. Each row view comes from the
		// adapter and is added to the LinearLayout by hand. With no related events, both the
		// header and the list are hidden.
		ArrayList<EventItem> relativeEvent = mEventItem.getRelative();
		DetailListViewAdapter adapter = new DetailListViewAdapter(mContext,
				relativeEvent);
		LinearLayout productList = (LinearLayout) findViewById(R.id.detailpage_listview_alsogiven);
		View listItems;

		Collections.sort(relativeEvent);
		
		if (relativeEvent.size() > 0) {

			for (int i = 0; i < relativeEvent.size(); i++) {
				listItems = adapter.getView(i, null, productList);
				productList.addView(listItems);
			}

		} else {
			mAlsoGiven.setVisibility(View.GONE);
			productList.setVisibility(View.GONE);
		}

		// Shows the content child now that all views are filled.
		mViewFlipper.setDisplayedChild(1);
	}
	
	/**
	 * Returns true when at least one installed activity can handle the intent.
	 */
	private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }
	
	/**
	 * doInBackground returns an empty string. The real outcome reaches onPostExecute through
	 * mHeaderCode.
	 */
	private class SignUpOrOff extends AsyncTask<Boolean, Void, String> {

		@Override
		public String doInBackground(Boolean... signUp) {
			HttpClient httpclient = new DefaultHttpClient();
			// A failed request leaves no code from an earlier task behind.
			mHeaderCode = 0;
			
			// true posts to the participants URL and then posts the loyalty form. false sends a
			// DELETE with the token in the query string.
			if(signUp[0]) {
			HttpPost httppost = new HttpPost(BASE_URL + mDataURLEvents + "/participants/" + mEventItem.getId() + "/" + mEventDate);
			HttpPost httppostLoyalty = new HttpPost(BASE_URL + mDataURLLoyalty);
			
				try {
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					List<NameValuePair> nameValuePairsLoyalty = new ArrayList<NameValuePair>();
				    nameValuePairs.add(new BasicNameValuePair("SecurityToken", mPrefs.getString(Constants.SECURE_TOKEN, "")));
				    
				    nameValuePairsLoyalty.add(new BasicNameValuePair("SecurityToken", mPrefs.getString(Constants.SECURE_TOKEN, "")));
				    nameValuePairsLoyalty.add(new BasicNameValuePair("Type", "participate_event"));
				    nameValuePairsLoyalty.add(new BasicNameValuePair("SubjectId", String.valueOf(mEventItem.getId())));
				    
				    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    httppostLoyalty.setEntity(new UrlEncodedFormEntity(nameValuePairsLoyalty));
				    
				    // Execute HTTP Post Request
				    HttpResponse response = httpclient.execute(httppost);
				    // The response body is consumed before the loyalty request, so the client's
				    // connection is released and can be reused.
				    EntityUtils.consume(response.getEntity());
				    httpclient.execute(httppostLoyalty);
				    // The status comes from the participant request. The loyalty response is
				    // ignored.
				    mHeaderCode = response.getStatusLine().getStatusCode();
				    
				} catch (ClientProtocolException e) {
					
				} catch (IOException e) {
				}
			} else {
				try {
					HttpDelete httpDelete = new HttpDelete(BASE_URL 
							+ mDataURLEvents + "/participants/" 
							+ mEventItem.getId() 
							+ "/" + mEventDate
							+ "?SecurityToken=" + mPrefs.getString(Constants.SECURE_TOKEN, ""));
					HttpResponse response = httpclient.execute(httpDelete);
					mHeaderCode = response.getStatusLine().getStatusCode();

				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
			// Closes the client's connections whichever branch ran, including after a failure.
			httpclient.getConnectionManager().shutdown();
			return "";
		}
		
		@Override
		protected void onPostExecute(String Result) {
			
			// 201 means the sign-up was stored. 200 or 204 means a cancellation. Any other code,
			// including 0 when no response came, shows a toast and treats the user as not
			// participating.
			if(mHeaderCode == HttpStatus.SC_CREATED) {
				
				new GiveLoyalty(mContext, "participate_event", String.valueOf(mEventItem.getId()));
				isParticipating = true;
			} else if (mHeaderCode == HttpStatus.SC_OK || mHeaderCode == HttpStatus.SC_NO_CONTENT) {
				Toast.makeText(mContext, "U bent afgemeld", Toast.LENGTH_SHORT).show();
				new GiveLoyalty(mContext, "cancel_participate_event", String.valueOf(mEventItem.getId()));

				isParticipating = false;
		
			} else {
				Toast.makeText(mContext, "Evenement is al afgelopen", Toast.LENGTH_SHORT).show();
				isParticipating = false;
			}
			
			// Makes Go clickable again after the share dialog turned it off.
			mGoBtn.setClickable(true);
			
			if(isParticipating) {
				mGoBtn.setText("Afmelden");
				mAnotherFriendInviteButton.setVisibility(View.VISIBLE);
			} else {
				mGoBtn.setText(mEventItem.getActivity().getButtonText());
				mAnotherFriendInviteButton.setVisibility(View.GONE);
			}
			
			// The button color follows the new state, matching the call in initInformation.
			touchColor.setLineColorWithGymTouchColor(mGoBtn, isParticipating ? false : true);

		}
	}
	
	/**
	 * Takes "favorite" or "unfavorite", as markFavorite passes. The result again goes back through
	 * mHeaderCode.
	 */
	private class Favorite extends AsyncTask<String, Void, String> {
		
		@Override
		public String doInBackground(String... Type) {
			HttpClient httpclient = new DefaultHttpClient();
			mHeaderCode = 0;
			HttpDelete httpdelete = null;
			HttpPost httppost = null;
			
			// Favoriting is a POST and unfavoriting a DELETE on the same favorites URL. Only
			// favoriting is tracked.
			if (Type[0].equals("favorite")) {
				httppost = new HttpPost(BASE_URL + mDataURLActivities + "/favorites/" + String.valueOf(mEventItem.getActivity().getId()) + "?SecurityToken=" + mPrefs.getString(Constants.SECURE_TOKEN, ""));
				mGaTracker.send(mPrefs.getString(Constants.GYM_NAME, "") + "/" + mEventItem.getActivity().getName() + "/Favorite", null); 
			} else if (Type[0].equals("unfavorite")) {
				httpdelete = new HttpDelete(BASE_URL + mDataURLActivities + "/favorites/" + mEventItem.getActivity().getId() + "?SecurityToken=" + mPrefs.getString(Constants.SECURE_TOKEN, ""));
			}
			
			// The loyalty form is built on every call but only sent after a favorite POST.
			HttpPost httppostLoyalty = new HttpPost(BASE_URL + mDataURLActivities);
			try {
				List<NameValuePair>	nameValuePairs = new ArrayList<NameValuePair>();
				List<NameValuePair>	nameValuePairsLoyalty = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("SecurityToken", mPrefs.getString(Constants.SECURE_TOKEN, "")));
				nameValuePairs.add(new BasicNameValuePair("ActivityId", String.valueOf(mEventItem.getActivity().getId())));
				
				nameValuePairsLoyalty.add(new BasicNameValuePair("SecurityToken", mPrefs.getString(Constants.SECURE_TOKEN, "")));
				nameValuePairsLoyalty.add(new BasicNameValuePair("Type", "favorite_activity"));
			    nameValuePairsLoyalty.add(new BasicNameValuePair("SubjectId", String.valueOf(mEventItem.getActivity().getId())));
			    
			    if (httppost != null)
			    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    httppostLoyalty.setEntity(new UrlEncodedFormEntity(nameValuePairsLoyalty));
			    
			    HttpResponse response;
			    // The POST body is consumed before the loyalty POST so the client's connection is
			    // freed.
			    if (httppost != null) {
				    response = httpclient.execute(httppost);
				    EntityUtils.consume(response.getEntity());
				    httpclient.execute(httppostLoyalty);
				    
			    } else
			    	response = httpclient.execute(httpdelete);
			    // The status comes from the POST or DELETE, not from the loyalty request.
			    mHeaderCode = response.getStatusLine().getStatusCode();
			    
			} catch (ClientProtocolException e) {
				
			} catch (IOException e) {
			}
			
			httpclient.getConnectionManager().shutdown();
			return "";
		}
		
		@Override
		protected void onPostExecute(String Result) {
			// Only a 201 from favoriting gives feedback. Unfavoriting and failures stay silent.
			if (mHeaderCode == HttpStatus.SC_CREATED) {

				new GiveLoyalty(mContext, "favorite_activity", String.valueOf(mEventItem.getActivity().getId()));
				Toast.makeText(mContext, "Favoriet toegevoegd", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Needs a security token. Without one, the login dialog is shown. The local list is toggled
	 * right away, while the request runs in the background.
	 */
	private void markFavorite() {
		
		if (!mPrefs.getString(Constants.SECURE_TOKEN, "").equals("")) {
			String favorite[] = StringUtils.split(mPrefs.getString("favorite", null), ",");
			
			if (ArrayUtils.indexOf(favorite, String.valueOf(mEventItem.getActivity().getId())) < 0) {
				new Favorite().execute("favorite");
				// Adds the id to the list. With "3,7" stored and id 9, the result is "3,7,9". If
				// nothing was stored, add on a null array gives just "9".
				String joinedFavorites = StringUtils.join(ArrayUtils.add(favorite, String.valueOf(mEventItem.getActivity().getId())), ",");
				mPrefs.edit().putString("favorite", joinedFavorites).commit();
			
			} else if (ArrayUtils.indexOf(favorite, String.valueOf(mEventItem.getActivity().getId())) >= 0) {
				new Favorite().execute("unfavorite");
				// Removes the id at the index found. With "3,7" stored and id 7, index 1 is
				// removed, which leaves "3".
				String joinedFavorites = StringUtils.join(ArrayUtils.remove(favorite, ArrayUtils.indexOf(favorite, String.valueOf(mEventItem.getActivity().getId()))), ",");
				mPrefs.edit().putString("favorite", joinedFavorites).commit();
			}
		} else {
			// The login button opens LoginActivity and finishes this screen. The negative button
			// only dismisses the dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setTitle(getResources().getString(R.string.notloggedinalert));
			alert
				.setMessage(getResources().getString(R.string.notloggedinmessage))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.error_negative_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Returns false at the first element missing from superset. An empty subset gives true.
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
	 * Returns three strings: the weekday, day and month in Dutch; the start time cut from HH:mm:ss
	 * to HH:mm; and the event date again as dd-MM-yyyy. For example, "18:30:00" becomes "18:30".
	 */
	private String[] getDateTime() {
		String returnString[] = null;
	
		boolean isOldVersion = false;
		Date startDate = null;
		if (isOldVersion == false) {
			try {
				startDate = new SimpleDateFormat("dd-MM-yyyy")
						.parse(mEventDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String dateOfToday = new SimpleDateFormat("EEEE d MMMM",
					new Locale("nl", "NL")).format(startDate);
	
			Date startTime = null;
			try {
				startTime = new SimpleDateFormat("HH:mm:ss",
						new Locale("nl_NL")).parse(mEventItem.getStartTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			returnString = new String[3];
			returnString[0] = dateOfToday;
			returnString[1] = new SimpleDateFormat("HH:mm",
					new Locale("nl_NL")).format(startTime);
			returnString[2] = new SimpleDateFormat("dd-MM-yyyy").format(startDate);
		}
		return returnString;

	}
	
	/**
	 * Gets the sharing backend for the current login type from SocialMediaFactory and registers a
	 * callback that gives loyalty once a post completes.
	 */
	private void likeSchedule(String msg, boolean postImage) {
		
		SocialMedia media = SocialMediaFactory.getMedia(mPrefs.getString(Constants.LOGIN_TYPE, ""));
		media.uiHandler(this);
		media.registerCallObserver(new SocialMedia.OnCallComplete() {
			
			@Override
			public void onComplete(Object response) {
				
				// Facebook replies are checked for an error before loyalty is given. Other login
				// types give loyalty on any completion.
				if(mPrefs.getString(Constants.LOGIN_TYPE, "").equals("facebook")) {
					if (response != null) {
						Response resp = (Response) response;
						FacebookRequestError error = resp.getError();
						if (error != null) {
							Toast.makeText(mContext.getApplicationContext(), "Status update mislukt, probeer het later nog eens", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext.getApplicationContext(), "Status update gelukt !", Toast.LENGTH_SHORT).show();
							
							new GiveLoyalty(mContext, "like_activity", String.valueOf(mEventItem.getActivity().getId()));
						}
					}
				} else {
					new GiveLoyalty(mContext, "like_activity", String.valueOf(mEventItem.getActivity().getId()));
				}
				
			}
		});
		
		MediaItem m = null;
		// mPager stays null when the event has no media, so the post is then plain text.
		if(mPager != null && mPager.getChildCount() > 0) { 
			m = mAdapter.getMediaItemOnIndex(mPager.getCurrentItem());
		}
		
		if(m != null) {
			// && binds tighter than ||, so a YouTube item takes the video branch even without a
			// preview. A Vimeo item needs a preview to take it. A photo not (or no longer) in the
			// image cache is liked as text.
			if((m.getType().equals(MediaItem.TYPE_IMAGE) && m.getPreview() != null
					&& UrlImageViewHelper.getCachedBitmap(m.getPreview()) != null)) {
				media.postPhoto(mContext, UrlImageViewHelper.getCachedBitmap(m.getPreview()), msg);
			} else if(m.getType().equals(MediaItem.TYPE_YOUTUBE) || m.getType().equals(MediaItem.TYPE_VIMEO) && m.getPreview() != null) {
				media.postMessageWithVideo(mContext, m, msg);
			} else {
				media.postMessage(mContext, msg);
			}
		} else {
			media.postMessage(mContext, msg);
		}
	}
	
	/**
	 * Opens the confirmation screen with the event fields as extras. Three of them come from
	 * getDateTime.
	 */
	private void nextActivity() {
		Intent intent = new Intent(mContext,
				ScheduleConfirmActivity.class);
		
		String[] dates = getDateTime();

		intent.putExtra("eventID", mEventItem.getId());
		intent.putExtra("eventName", mEventItem.getActivity().getName());
		intent.putExtra("startDate", dates[0]);
		intent.putExtra("startTime", dates[1]);
		intent.putExtra("startDateYear", dates[2]);
		intent.putExtra("locationName", mEventItem.getFacility()
				.getTitle());
		// The instructor name is sent only when both the event and the gym setting allow it.
		// Otherwise "-" is sent.
		if(mEventItem.getInstructor().isShowInstructor() && mPrefs.getBoolean(Constants.GYM_SHOW_INSTRUCTORS, true) == true) 
			intent.putExtra("instructorName", mEventItem.getInstructor()
					.getFirstname()
					+ " "
					+ mEventItem.getInstructor().getLastname());
		else 
			intent.putExtra("instructorName", "-");
		intent.putExtra("eventDesc",mEventItem.getActivity().getDescription());
		intent.putExtra("eventDate", mEventDate);

		startActivity(intent);
	}
	
	/**
	 * Dims a view with a zero-length animation that keeps its end state. The dimming lasts until
	 * another animation starts on the view, and it does not change clickability.
	 */
	private static void setAlpha(View view, float alpha) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
	    alphaAnimation.setDuration(0); // Make animation instant
	    alphaAnimation.setFillAfter(true); // Tell it to persist after the animation ends
	    // And then go and do it
	    view.startAnimation(alphaAnimation);
	}
	
	////Facebook lifecycle
	private UiLifecycleHelper uiHelper;
	/**
	 * Forwards every Facebook session change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	/**
	 * Bundle key for saving and restoring pendingPublishReauthorization.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Set while a publish re-authorization is pending. It is cleared when an updated token
	 * arrives.
	 */
	private boolean pendingPublishReauthorization = false;
	
	private static final List<String> PERMISSIONS =
	    Arrays.asList("publish_stream");

}
