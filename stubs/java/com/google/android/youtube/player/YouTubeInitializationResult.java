/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the results the
 * player can report, and a plain dialog for those the user can mend by installing, updating or
 * enabling the YouTube app.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED
                || this == SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        // Every result gets a dialog here, whereas the library gives null for errors that are not
        // user recoverable.
        String message = this == SERVICE_DISABLED
                ? "De YouTube-app staat uit. Zet de app aan om deze video te bekijken."
                : "Installeer of werk de YouTube-app bij om deze video te bekijken.";
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("YouTube-app", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                + YouTubeStandalonePlayer.YOUTUBE_PACKAGE)), requestCode))
                .setNegativeButton("Annuleren", null)
                .create();
    }
}
