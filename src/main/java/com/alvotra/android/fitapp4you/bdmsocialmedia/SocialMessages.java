package com.alvotra.android.fitapp4you.bdmsocialmedia;

import android.content.Context;
import android.util.Log;

import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.fitapputils.interfaces.ISocialMessages;

/**
 * Builds share texts from string resources and fills their placeholder with the given value.
 */
public class SocialMessages implements ISocialMessages {

    /* Public variables and objects */
    public static final String TAG = "SocialMessages";
    public static final int POST_TYPE_GALLERY = 0;
    public static final String SOCIAL_TYPE_FACEBOOK = "facebook";
    public static final String SOCIAL_TYPE_TWITTER = "twitter";
    public static final String SOCIAL_TYPE_EMAIL = "email";

    /* Private variables and objects */
    private Context mContext;

    /* Public methods */

    public SocialMessages(Context context) {
        mContext = context;
    }

    /**
     * Get the message for the given social type and postType. This requires a value
     *
     * @param social social type, can be SOCIAL_TYPE_FACEBOOK, SOCIAL_TYPE_TWITTER, SOCIAL_TYPE_EMAIL
     * @param type   post type, can be POST_TYPE_GALLERY, etc.
     * @param value  the value of the replacable string
     * @return the message for the given social type and the post type
     */
    @Override
    public String getMessage(String social, int type, String value) {
        String message = null;
        Log.i(TAG, "Getting message for " + social + " and for post type " + type);
        // Only the gallery post type has texts; every other type returns null.
        switch (type) {
            case POST_TYPE_GALLERY:
                // social must not be null, and an unknown network also yields null.
                if (social.equals(SOCIAL_TYPE_FACEBOOK)) {
                    // String.format puts value into the resource's format specifier. For example,
                    // a "%s" resource with value "Summer" gives "Summer" in its place.
                    message = String.format(mContext.getResources().getString(R.string.gallery_post_facebook), value);
                } else if (social.equals(SOCIAL_TYPE_TWITTER)) {
                    message = String.format(mContext.getResources().getString(R.string.gallery_post_twitter), value);
                } else if (social.equals(SOCIAL_TYPE_EMAIL)) {
                    message = String.format(mContext.getResources().getString(R.string.gallery_post_email), value);
                }
                break;
            default:
                break;
        }
        return message;
    }
}
