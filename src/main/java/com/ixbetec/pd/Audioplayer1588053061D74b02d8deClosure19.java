package com.ixbetec.pd;

import android.widget.Toast;

final class Audioplayer1588053061D74b02d8deClosure19 implements Runnable {

    Audioplayer1588053061D74b02d8deClosure19(final Audioplayer_1588053061_d74b02d8de player) {
        outer = player;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
                outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }

    /** Persistent local reference for the {@code Audioplayer} object that owns this. */
    private final Audioplayer_1588053061_d74b02d8de outer;
}
