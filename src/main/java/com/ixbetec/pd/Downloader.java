/*
 * Registers itself for AudioCacheService's local download broadcasts and then starts a DOWNLOAD
 * request for its URL. A DOWNLOADED or ALREADY_IN_CACHE broadcast whose FROM_URI matches gives a
 * result with TO_PATH. A STATUS_CHANGE to ERROR for the URL gives STATUS_FAILED. Either outcome
 * unregisters the receiver before the callback runs. Without mounted external storage, nothing is
 * registered or started.
 */
package com.ixbetec.pd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks AudioCacheService for a track's file and tells its LoadCallback how it went: the local
 * path once the file is there, or a negative status, with the SHA-1 of the track's URL.
 */
final class Downloader extends BroadcastReceiver {
    interface LoadCallback {
        void onResult(DownloadResult result);

        void onStatus(String sha1Sum, int status);
    }

    static final int STATUS_FAILED = -1;
    static final int STATUS_NO_STORAGE = -3;

    private final String url;
    private final LoadCallback callback;

    Downloader(String url, LoadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    void start(Context context) {
        if (!StorageHelper.isStorageAvailable()) {
            // The SHA-1 of the URL identifies the track to the callback, as on failure.
            callback.onStatus(AudioCacheMap.sha1(url), STATUS_NO_STORAGE);
            return;
        }
        IntentFilter filter = new IntentFilter("com.ixbetec.pd.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.ixbetec.pd.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.ixbetec.pd.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before starting the service means a broadcast sent at once is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.startService(new Intent("com.ixbetec.pd.AudioCache.action.DOWNLOAD", null, context,
                AudioCacheService.class).putExtra("com.ixbetec.pd.extra.FROM_URI", url));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.ixbetec.pd.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
            // Here the URL arrives in FILE rather than FROM_URI; other statuses, or changes for
            // other URLs, are ignored and leave the receiver registered.
            if (url.equals(intent.getStringExtra("com.ixbetec.pd.extra.FILE"))
                    && CacheItem.Status.ERROR.name().equals(intent.getStringExtra("com.ixbetec.pd.extra.STATUS"))) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                callback.onStatus(AudioCacheMap.sha1(url), STATUS_FAILED);
            }
        } else if (url.equals(intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI"))) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            callback.onResult(new DownloadResult(intent.getStringExtra("com.ixbetec.pd.extra.TO_PATH")));
        }
    }
}
