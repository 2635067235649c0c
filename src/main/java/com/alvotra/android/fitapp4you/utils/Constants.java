/*
 * Gives fixed names to one private preferences file and its keys, which GetGymInfo,
 * GetUserFavorites, GiveLoyalty, GymColor and TwitterFriends open by BDMConstant.
 */
package com.alvotra.android.fitapp4you.utils;

/**
 * The name of the app's preferences file and the keys stored in it.
 */
public class Constants {
	public static final String BDMConstant = "com.alvotra.android.fitapp4you";

	public static final String FIRST_START = "firstStart";
	public static final String SECURE_TOKEN = "secureToken";
	public static final String LOGIN_TYPE = "loginType";
	public static final String TWITTER_USER_ID = "twitterUserId";
	public static final String COACH_CLUB = "coachClub";
	public static final String COACH_ACTIVATED = "coachActivated";

	/**
	 * GYM_ID chooses the gym that GetGymInfo fetches, and the keys after it are rewritten from
	 * that fetch. Renaming any key orphans the values stored under the old name.
	 */
	public static final String GYM_ID = "gymId";
	public static final String GYM_NAME = "gymName";
	public static final String GYM_COLOR_1 = "gymColor1";
	public static final String GYM_LAT = "gymLat";
	public static final String GYM_LONG = "gymLong";
	public static final String GYM_FACEBOOK = "gymFacebook";
	public static final String GYM_FACEBOOK_ID = "gymFacebookId";
	public static final String GYM_TWITTER = "gymTwitter";
	public static final String GYM_BACKGROUND = "gymBackground";
	public static final String GYM_SHOW_INSTRUCTORS = "gymShowInstructors";
}
