package com.alvotra.android.fitapp4you.activities;

import android.app.Activity;

/**
 * A screen of the larger program; this part of the app only starts it.
 */
public class IntroductionActivity extends Activity {
}
