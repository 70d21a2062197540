package com.ixbetec.pd;

/**
 * Hands one track's download outcome back to the player. The item is fixed at construction, so
 * each result lands on the track that started it.
 */
final class Audioplayer1588053061D74b02d8deDownloadCallback implements Downloader.LoadCallback {
    Audioplayer1588053061D74b02d8deDownloadCallback(final Audioplayer_1588053061_d74b02d8de player,
            final AudioItem thisItem) {
        outer = player;
        item = thisItem;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        outer.onDownloaded(item, result);
    }

    @Override
    public final void onStatus(String sha1Sum, int status) {
        // only these two failure codes are remembered
        if (status == Downloader.STATUS_NO_STORAGE || status == Downloader.STATUS_FAILED) {
            // Only the latest failure is kept. A later failure overwrites it, and a success never
            // clears it.
            outer.lastFailedSha1Sum = sha1Sum;
        }
    }

    /** Persistent local reference to the {@code AudioItem} that will be downloaded. */
    private final AudioItem item;
    /** Persistent local reference for the {@code Audioplayer} object that owns this. */
    private final Audioplayer_1588053061_d74b02d8de outer;
}
