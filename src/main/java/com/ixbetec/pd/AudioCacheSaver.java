package com.ixbetec.pd;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService holds for a file name to that file.
 */
public class AudioCacheSaver extends AudioCacheTask {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(file);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, file);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        finish(result, intent);
    }
}
