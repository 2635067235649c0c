package com.alvotra.android.fitapp4you.bdmsocialmedia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alvotra.android.fitapp4you.fitapputils.workers.GiveLoyalty;
import com.alvotra.android.fitapp4you.items.MediaItem;
import com.alvotra.android.fitapp4you.utils.Constants;

/**
 * Base for each network. Subclasses must supply the four post methods, while the observer and UI
 * hooks do nothing by default.
 */
public abstract class SocialMedia {

    /* Public types */

    /**
     * Interface for OnCallComplete
     */
    public interface OnCallComplete {
        /**
         * Receives the result of a finished post; the object's type depends on the network that
         * sent it.
         */
        public void onComplete(Object object);
    }

    /* Public methods */

    /**
     * Perform the checkin to the loyalty server
     * @param ctx context
     * @param bundle bundle to place checkin in
     */
    public void checkIn(Context ctx, Bundle bundle) {
        SharedPreferences mPrefs = ctx.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
        // Requests loyalty with the stored gym id, or an empty id when none is saved. Subclasses
        // call this before their own posting.
        new GiveLoyalty(ctx, "checkin_to_gym", mPrefs.getString(Constants.GYM_ID, ""));
    }

    /**
     * Register this
     *
     * @param listener
     */
    public void registerCallObserver(SocialMedia.OnCallComplete listener) {

    }

    /**
     * Remove this
     *
     * @param listener
     */
    public void removeObserver(SocialMedia.OnCallComplete listener) {

    }

    /**
     * Handle the ui
     *
     * @param a activity
     */
    public void uiHandler(Activity a) {

    }

    /**
     * Post a message
     *
     * @param ctx  context
     * @param text text of the post
     */
    public abstract void postMessage(Context ctx, String text);

    /**
     * Post a message
     *
     * @param ctx  context
     * @param bundle bundle
     */
    public abstract void postMessage(Context ctx, Bundle bundle);

    /**
     * Post a photo
     *
     * @param ctx  context
     * @param bitmap photo
     * @param text text of the post
     */
    public abstract void postPhoto(Context ctx, Bitmap bitmap, String text);

    /**
     * Post a video with a message
     *
     * @param ctx
     * @param item
     * @param text
     */
    public abstract void postMessageWithVideo(Context ctx, MediaItem item, String text);
}
