/*
 * Shows a splash screen for three seconds while starting background work, then routes to the next
 * screen. onCreate loads preferences and analytics, stores the gym id on premium builds, starts
 * gym info, message and favorites downloads as stored values allow, and registers for GCM if
 * needed. A delayed SplashHandler then calls goToActivity, which picks the next activity from
 * stored preferences. The message download reports back through onTaskCompleted, which saves the
 * unread count.
 */
package com.alvotra.android.fitapp4you.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;

import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.fitapputils.interfaces.OnTaskCompleted;
import com.alvotra.android.fitapp4you.fitapputils.workers.GetGymInfo;
import com.alvotra.android.fitapp4you.fitapputils.workers.GetUserFavorites;
import com.alvotra.android.fitapp4you.fitapputils.workers.MessagesDownloader;
import com.alvotra.android.fitapp4you.items.MessagesItem;
import com.alvotra.android.fitapp4you.utils.Constants;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SplashActivity extends Activity implements OnTaskCompleted<ArrayList<MessagesItem>>{
	
	private String mDataURLMessages;
	private ProgressBar mProgress;
	
	private SharedPreferences mPrefs;
	
	private Context mContext;
    private static String TAG = "SplashActivity";
	private Activity mActivity;
	private MessagesDownloader.GetMessages mMessageDownloader;
	private Handler mHandler;
	
	private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// mPrefs must be loaded here, before the premium, gym id and token checks below read it.
		this.bindResources();
		
		this.configGA();
		
		mContext = this;
		mActivity = this;
		
		setContentView(R.layout.activity_splash);
		
		this.getFacebookHash();
		
		// Premium builds always overwrite the stored gym id with the one from resources, so the
		// gym info fetch below always runs for them.
		if(mContext.getResources().getBoolean(R.bool.premium)) {
			mPrefs.edit().putString(Constants.GYM_ID, 
					mContext.getResources().getString(R.string.GYM_ID)).commit();
		}
		
		if(!mPrefs.getString(Constants.GYM_ID, "").equals("")) {
			GetGymInfo gymInfo = new GetGymInfo(mContext);
			gymInfo.execute();
		}
		
		// A non-empty security token counts as logged in; messages and favorites are fetched only
		// then.
		if(!mPrefs.getString(Constants.SECURE_TOKEN, "").equals("")) {
			this.getMessages();
			
			GetUserFavorites userFavorites = new GetUserFavorites(mContext);
			userFavorites.execute();
		}
		
		if(!GCMRegistrar.isRegistered(mContext)) {
			GCMRegistrar.register(mContext, mContext.getResources().getString(R.string.GCM_APP_ID));
		} else {
			Log.d("Token", "GCM registration present");
		}

		mHandler = new Handler();
        // After 3000 ms goToActivity runs on the main thread through SplashHandler.
        mHandler.postDelayed(new SplashHandler(), 3000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash before the 3 s are up drops the pending route to the next screen.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	private void configGA() {
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(getResources().getString(R.string.GA_ID));
		// The reporter wraps the previous default handler, so uncaught exceptions are reported to
		// Analytics and then still reach it.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
			    mGaTracker,                     // Currently used Tracker.
			    GAServiceManager.getInstance(),  // GoogleAnalyticsServices will be used to dispatch the hit
			    Thread.getDefaultUncaughtExceptionHandler()); // Current default uncaught exception handler.

		// Make myHandler the new default uncaught exception handler.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		// Exception details go to the debug log only; the description returned to the tracker is
		// null.
		mGaTracker.setExceptionParser(new ExceptionParser() {
			@Override
			public String getDescription(String threadName, Throwable throwable) {
				Log.d("", "String: " + threadName);
				Log.d("", "Throwable: " + throwable);
				return null;
			}
		});
		// Making this the default tracker lets other screens obtain it with getDefaultTracker.
		mGaInstance.setDefaultTracker(mGaTracker);
	}
	
	/**
	 * Download message objects
	 */
	private void getMessages()
	{
		// GetMessages is an inner class, so it needs an enclosing MessagesDownloader; registering
		// the observer before execute makes sure onTaskCompleted receives the result.
		mMessageDownloader = (new MessagesDownloader()).new GetMessages();
		mMessageDownloader.registerObserver(this);
		// Token and gym id are appended to the messages path as query parameters without URL
		// encoding.
		mMessageDownloader.execute(mContext
				.getResources().getString(R.string.base_url),
				mDataURLMessages
				+ "?SecurityToken="
				+ mPrefs.getString(Constants.SECURE_TOKEN, "")
				+ "&GymId="
				+ mPrefs.getString(Constants.GYM_ID, ""));
	}
	
	/**
	 * Logs the Base64 SHA digest of each signing certificate of the named package. Base64.DEFAULT
	 * adds a trailing newline. If the package is not installed or the digest is unavailable,
	 * nothing is logged.
	 */
	private void getFacebookHash() {
		PackageInfo info;
	    try {
	        info = this.getPackageManager().getPackageInfo("com.alvotra.android.fitapp4you.sportstudiobuiten", PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
	            Log.d("KeyHash:", keyHash);
	        }
	    } catch (PackageManager.NameNotFoundException e1) {

	    } catch (NoSuchAlgorithmException e) {

	    }
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        mGaTracker.sendView("General/Splash");
        GAServiceManager.getInstance().dispatch();
    }
	
	class SplashHandler implements Runnable{
        public void run() {
            goToActivity();
        }
    }
	
	private void bindResources()
	{
		mDataURLMessages = getResources().getString(R.string.data_url_messages);
		mPrefs = getSharedPreferences(Constants.BDMConstant,
				Context.MODE_PRIVATE);
	}
	
	public void goToActivity() {
		// Non-premium routing, checked in order: stored gym name, not first start and no token
		// goes to GymSelectActivity; first start goes to IntroductionActivity; no gym name and no
		// gym id goes to GymSelectActivity; a token goes to MainActivity. For example, a gym id
		// with an empty name, not first start and no token matches no branch, and the splash stays
		// open.
		if(!getResources().getBoolean(R.bool.premium)) {
			if(!mPrefs.getString(Constants.GYM_NAME, "").equals("") && 
					!mPrefs.getBoolean(Constants.FIRST_START, true) &&
					mPrefs.getString(Constants.SECURE_TOKEN, "").equals("")) {
				startActivity(new Intent(SplashActivity.this, GymSelectActivity.class));
				finish();
			} else if(mPrefs.getBoolean(Constants.FIRST_START, true)) {
				startActivity(new Intent(SplashActivity.this, IntroductionActivity.class));
				finish();
			} else if(mPrefs.getString(Constants.GYM_NAME, "").equals("") &&
						mPrefs.getString(Constants.GYM_ID, "").equals("")) {
				startActivity(new Intent(SplashActivity.this, GymSelectActivity.class));
				finish();
			} else if (!mPrefs.getString(Constants.SECURE_TOKEN, "").equals("")) {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		} else {
			// Premium routing: a gym id with no token goes to LoginActivity, and a token goes to
			// MainActivity; with neither the splash stays open.
			if (!mPrefs.getString(Constants.GYM_ID, "").equals("") && 
					mPrefs.getString(Constants.SECURE_TOKEN, "").equals("")) {
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				finish();
			} else if (!mPrefs.getString(Constants.SECURE_TOKEN, "").equals("")) {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}
	}

	@Override
	public void onTaskCompleted(ArrayList<MessagesItem> content,
			Exception e) {
		// Counts the items whose status equals "unread" and saves the total, which is 0 for an
		// empty list. The exception argument is not examined.
		Integer unreadMessages = 0;
		
		for (MessagesItem item : content) {
			if(item.getStatus().equals("unread")) {
				unreadMessages++;
			}
		}
		
		mPrefs.edit()
			.putInt("com.alvotra.unreadmessages", unreadMessages)
			.commit();
	}
}
