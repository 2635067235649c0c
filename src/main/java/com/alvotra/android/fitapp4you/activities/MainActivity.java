package com.alvotra.android.fitapp4you.activities;

import android.app.Activity;

/**
 * The main screen of the larger program; this part of the app only starts it.
 */
public class MainActivity extends Activity {

	/** Set when the main screen is to open the user's profile next. */
	public static boolean goToProfile = false;
}
