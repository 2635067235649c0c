/*
 * Parses the stored gym colour once at construction and builds state-list backgrounds from it, so
 * a colour written later by GetGymInfo needs a new GymColor. setButtonColor is the active form of
 * setLineColorWithGymTouchColor, and setTouchDisabled replaces either with a flat grey shape.
 */
package com.alvotra.android.fitapp4you.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Colours buttons with the stored gym colour (six hex digits, "0082c7" when none is stored): a
 * darker shade while pressed, grey when disabled.
 */
public class GymColor {

	public static final int DISABLED_COLOR = 0xFF9E9E9E;

	private int mColor;

	public GymColor(Context ctx) {
		String color = ctx.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE)
				.getString(Constants.GYM_COLOR_1, "");
		// OR-ing in 0xFF000000 makes the colour opaque, so "0082c7" becomes 0xFF0082C7. A stored
		// value that is not hex throws NumberFormatException here.
		mColor = Integer.parseInt(color.equals("") ? "0082c7" : color, 16) | 0xFF000000;
	}

	/** The gym colour as an opaque ARGB int. */
	public int getColor() {
		return mColor;
	}

	/** A solid button in the gym colour. */
	public void setButtonColor(View view) {
		setLineColorWithGymTouchColor(view, true);
	}

	/**
	 * Active: filled with the gym colour and white text. Not active: white with a line and text
	 * in the gym colour. Both darken while pressed.
	 */
	public void setLineColorWithGymTouchColor(View view, boolean active) {
		// Each channel is cut to three quarters with integer division, so 0x0082c7 gives red 0,
		// green 97 and blue 149.
		int pressed = Color.rgb(Color.red(mColor) * 3 / 4, Color.green(mColor) * 3 / 4, Color.blue(mColor) * 3 / 4);
		StateListDrawable states = new StateListDrawable();
		// The pressed state is added first because a state list uses the first match, and the
		// empty state set matches every state.
		states.addState(new int[] {android.R.attr.state_pressed}, shape(pressed, pressed));
		states.addState(new int[] {}, active ? shape(mColor, mColor) : shape(Color.WHITE, mColor));
		view.setBackgroundDrawable(states);
		if (view instanceof TextView) {
			((TextView) view).setTextColor(active ? Color.WHITE : mColor);
		}
	}

	/** Grey, with white text: the button cannot be used. */
	public void setTouchDisabled(View view) {
		view.setBackgroundDrawable(shape(DISABLED_COLOR, DISABLED_COLOR));
		if (view instanceof TextView) {
			((TextView) view).setTextColor(Color.WHITE);
		}
	}

	private static Drawable shape(int fill, int line) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(fill);
		shape.setStroke(3, line);
		return shape;
	}
}
