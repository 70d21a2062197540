package com.ixbetec.pd;

/**
 * Shows the info of a track that has no local file. With no tags to read, only its title and
 * description are shown.
 */
final class Audioplayer1588053061D74b02d8deTrackInfoWithoutTags implements Runnable {

    Audioplayer1588053061D74b02d8deTrackInfoWithoutTags(final Audioplayer_1588053061_d74b02d8de player,
            final AudioItem thisItem) {
        outer = player;
        item = thisItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1588053061_d74b02d8de.DIALOG_READING_TRACK_INFO);
        outer.forgetTrackInfoRequest();
        // Dropped before the fields change, so the next showDialog builds the dialog anew from
        // them.
        outer.dropTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.makeTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1588053061_d74b02d8de.DIALOG_TRACK_INFO);
    }

    /** Persistent local reference to the {@code AudioItem} whose info is shown. */
    private final AudioItem item;
    /** Persistent local reference for the {@code Audioplayer} object that owns this. */
    private final Audioplayer_1588053061_d74b02d8de outer;
}
