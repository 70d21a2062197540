package com.ixbetec.pd;

final class Audioplayer1588053061D74b02d8deClosure17 implements TrackInfoCallback {

    Audioplayer1588053061D74b02d8deClosure17(final Audioplayer_1588053061_d74b02d8de player,
            final AudioItem thisItem) {
            outer = player;
            item = thisItem;
        }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1588053061_d74b02d8de.access$5300(outer);
        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1588053061_d74b02d8de.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1588053061_d74b02d8de.access$5500(outer);
        outer.showDialog(2);
    }

    /** Persistent local reference to the {@code AudioItem} whose info is shown. */
    private final AudioItem item;
    /** Persistent local reference for the {@code Audioplayer} object that owns this. */
    private final Audioplayer_1588053061_d74b02d8de outer;
}
