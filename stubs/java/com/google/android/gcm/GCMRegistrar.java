/*
 * Stand-in for Google Cloud Messaging's GCMRegistrar (not served by any registry): a registration
 * is kept in the app's own preferences; no push server is contacted.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";
    private static final String SENDER_IDS = "senderIds";

    private GCMRegistrar() {
    }

    public static boolean isRegistered(Context context) {
        // True once register() has run here, whereas the library needs a received registration id.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(SENDER_IDS);
    }

    public static void register(Context context, String... senderIds) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(SENDER_IDS, String.join(",", senderIds)).commit();
    }
}
