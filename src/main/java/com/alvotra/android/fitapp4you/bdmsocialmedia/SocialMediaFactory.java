package com.alvotra.android.fitapp4you.bdmsocialmedia;

public class SocialMediaFactory {

    /* Public variables and objects */
    public static String FACEBOOK = "facebook"; // String variable for facebook
    public static String TWITTER = "twitter"; // String variable for twitter
    public static String EMAIL = "email"; // String variable for email
    public static String EMPTY = "";

    /* Public methods */

    /**
     * Get the class by this method
     *
     * @param media the media for which we want the class
     * @return the object of the media
     */
    public static SocialMedia getMedia(String media) {
        // A null media throws NullPointerException. EMAIL and any other name return null.
        if (media.equals(FACEBOOK)) {
            return new SocialMediaFacebook();
        } else if (media.equals(TWITTER)) {
            return new SocialMediaTwitter();
        } else {
            return null;
        }
    }
}
