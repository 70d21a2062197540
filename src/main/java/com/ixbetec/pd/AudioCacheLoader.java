package com.ixbetec.pd;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map from its file in the app's files folder and hands it to AudioCacheService.
 */
public class AudioCacheLoader extends AudioCacheTask {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.read(this, file);
            if (!cancelled) {
                AudioCacheService.putCache(file, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        finish(result, intent);
    }
}
