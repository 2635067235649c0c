/*
 * Adds only a constructor that hands the context and values to TweetPost.
 */
package com.alvotra.android.fitapp4you.twitter;

import android.content.Context;

import com.alvotra.android.fitapp4you.bdmsocialmedia.SocialMediaTwitter;

import java.util.ArrayList;

/**
 * Tweets a text: SocialMediaTwitter's tweet poster, for screens without observers. values holds
 * the progress text and the text shown once the tweet is posted.
 */
public class TwitterPost extends SocialMediaTwitter.TweetPost {

	public TwitterPost(Context ctx, ArrayList<String> values) {
		// TweetPost is an inner class, so an enclosing SocialMediaTwitter is created for each
		// post.
		new SocialMediaTwitter().super(ctx, values);
	}
}
