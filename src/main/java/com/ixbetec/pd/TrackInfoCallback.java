package com.ixbetec.pd;

/**
 * Takes the tags read from a track's file, on the main thread.
 */
interface TrackInfoCallback {
    /**
     * A null info is taken as a track without tags.
     */
    void onTrackInfo(TrackInfo info);
}
