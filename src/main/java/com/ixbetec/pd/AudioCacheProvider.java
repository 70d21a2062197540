package com.ixbetec.pd;

/**
 * What the audio cache provides to its clients.
 */
public interface AudioCacheProvider {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
