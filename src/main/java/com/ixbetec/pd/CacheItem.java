package com.ixbetec.pd;

/**
 * The state of one URI in the audio cache: its file name in the cache directory, its size, the
 * bytes downloaded so far, its status and whether its file is cached.
 */
public class CacheItem {
    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
    }

    public String filename = "";
    public int size;
    public int progress;
    public Status status = Status.READY;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
