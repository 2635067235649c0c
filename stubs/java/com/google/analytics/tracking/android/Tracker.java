/*
 * Stand-in for Google Analytics v2's Tracker: logs each hit instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GAStandIn";

    private final String mTrackingId;
    private ExceptionParser mExceptionParser;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setExceptionParser(ExceptionParser parser) {
        mExceptionParser = parser;
    }

    ExceptionParser getExceptionParser() {
        return mExceptionParser;
    }

    public void sendView(String appScreen) {
        Log.d(TAG, mTrackingId + " view " + appScreen);
    }

    public void set(String key, String value) {
        Log.d(TAG, mTrackingId + " set " + key + "=" + value);
    }

    public void send(String hitType, Map<String, String> params) {
        Log.d(TAG, mTrackingId + " send " + hitType + " " + params);
    }
}
