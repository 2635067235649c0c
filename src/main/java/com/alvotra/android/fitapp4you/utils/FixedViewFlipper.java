/*
 * Adds nothing to ViewFlipper, and its two constructors let both code and XML layout inflation
 * create it.
 */
package com.alvotra.android.fitapp4you.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that the layouts hold.
 */
public class FixedViewFlipper extends ViewFlipper {

	public FixedViewFlipper(Context context) {
		super(context);
	}

	public FixedViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
