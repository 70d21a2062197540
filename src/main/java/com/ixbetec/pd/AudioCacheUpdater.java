/*
 * Handles SET_DOWNLOADED for a cache file. It uses the map AudioCacheService holds for that file,
 * or else reads the map from disk, or else starts an empty one. It then records the downloaded
 * file's name under the key, marks the item cached and DOWNLOADED, writes the map back, and
 * broadcasts SAVED or ERROR.
 */
package com.ixbetec.pd;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded file as cached in the map of a cache file that is not the current one, and
 * saves that map.
 */
public class AudioCacheUpdater extends AudioCacheTask {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.ixbetec.pd.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground();
        String file = intent.getStringExtra("com.ixbetec.pd.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixbetec.pd.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error; a new map with the default capacity takes
                    // the item.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilename(key, new File(intent.getStringExtra("com.ixbetec.pd.extra.PATH")).getName());
            // Marking the item cached runs eviction before the status change; a read or new map
            // has no delete listener, so files it evicts go unreported.
            map.setCached(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, file);
        } catch (IOException e) {
            result = "ERROR";
        }
        finish(result, intent);
    }
}
