/*
 * Stand-in for Google Analytics v2 (not served by any registry): keeps the trackers the app asks
 * for, sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private Tracker mDefaultTracker;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /** A screen opened without the splash gets a tracker too. */
    public synchronized Tracker getDefaultTracker() {
        // Unlike the library, whose default tracker is null until one exists, this stub creates a
        // tracker with an empty id.
        if (mDefaultTracker == null) {
            mDefaultTracker = getTracker("");
        }
        return mDefaultTracker;
    }

    public synchronized void setDefaultTracker(Tracker tracker) {
        mDefaultTracker = tracker;
    }
}
