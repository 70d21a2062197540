/*
 * Reports a failed track info read by closing the player's reading dialog and showing a long toast
 * with the unable-to-get-track-info message. The player serves as the Context for the toast.
 */
package com.ixbetec.pd;

import android.widget.Toast;

final class Audioplayer1588053061D74b02d8deTrackInfoError implements Runnable {

    Audioplayer1588053061D74b02d8deTrackInfoError(final Audioplayer_1588053061_d74b02d8de player) {
        outer = player;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1588053061_d74b02d8de.DIALOG_READING_TRACK_INFO);
        Toast.makeText(
                outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }

    /** Persistent local reference for the {@code Audioplayer} object that owns this. */
    private final Audioplayer_1588053061_d74b02d8de outer;
}
