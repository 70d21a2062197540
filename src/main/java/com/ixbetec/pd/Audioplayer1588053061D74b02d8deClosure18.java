package com.ixbetec.pd;

final class Audioplayer1588053061D74b02d8deClosure18 implements Runnable {

    Audioplayer1588053061D74b02d8deClosure18(final Audioplayer_1588053061_d74b02d8de player,
            final AudioItem thisItem) {
        outer = player;
        item = thisItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1588053061_d74b02d8de.access$5300(outer);
        Audioplayer_1588053061_d74b02d8de.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1588053061_d74b02d8de.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    /** Persistent local reference to the {@code AudioItem} whose info is shown. */
    private final AudioItem item;
    /** Persistent local reference for the {@code Audioplayer} object that owns this. */
    private final Audioplayer_1588053061_d74b02d8de outer;
}
