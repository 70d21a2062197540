/*
 * Keeps the state of each source URI's download in an access-ordered map, so iteration runs from
 * the least to the most recently touched item. Setters create an item on first use and move it to
 * the newest end. Getters for an unknown URI return a fresh empty item without storing it. Marking
 * an item cached can evict the oldest cached items: their files under the external AudioCache
 * folder are deleted and the delete listener is told. The map round-trips through a JSON array in
 * the app's files folder, in the same oldest-first order.
 */
package com.ixbetec.pd;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI, kept from the least to the most recently used. Past its capacity,
 * the least recently used cached item's file is deleted and the delete listener told.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String file, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheProvider.StatusListener statusListener;

    private final int capacity;
    /**
     * The third argument true orders entries by access, so each get or put moves a key to the end
     * and iteration starts at the least recently used key; containsKey is not an access, so
     * hasItem leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Takes in the items of the other map, whose state is the newer. */
    public synchronized void merge(AudioCacheMap other) {
        // Each key of the other map is put in that map's iteration order, replacing this map's
        // item and becoming the newest here; only this map's lock is held.
        items.putAll(other.items);
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A stored URI counts as used and moves to the newest end; an unknown one gets a READY,
        // uncached item with an empty filename that is not stored, so changing it leaves the map
        // unchanged.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized void setItemStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // The listener hears only real changes; setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    public synchronized void setItemSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    public synchronized void setItemProgress(String fromUri, int progress, CacheItem.Status status) {
        item(fromUri).progress = progress;
        // Progress is stored even when the status does not change; the nested synchronized call
        // reenters the lock already held.
        setItemStatus(fromUri, status);
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
        // Counts every cached item after the change, then walks from the oldest, removing cached
        // items until the count fits; uncached items are skipped and kept. Example: capacity 2
        // with cached A, B, C oldest first, then setCached(D, true): the count is 4, A and B go, C
        // and D stay.
        int count = 0;
        for (CacheItem item : items.values()) {
            if (item.cached) {
                count++;
            }
        }
        Iterator<Map.Entry<String, CacheItem>> oldestFirst = items.entrySet().iterator();
        while (count > capacity && oldestFirst.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldestFirst.next();
            if (entry.getValue().cached) {
                // Removing through the iterator keeps the loop valid; removing from the map
                // directly would make the next step throw ConcurrentModificationException.
                oldestFirst.remove();
                count--;
                File file = new File(getDirectory(), entry.getValue().filename);
                // The file is deleted while the lock is held, and the entry is dropped even when
                // the delete fails; the listener gets the key, the full path and the result.
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    public String generateFilename(String fromUri) {
        // Lowercase hex SHA-1 of the URI, the same for the same URI; no lock is taken because no
        // state is read.
        return sha1(fromUri);
    }

    public synchronized void setFilename(String fromUri, String filename) {
        item(fromUri).filename = filename;
    }

    public synchronized String getItemPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Gives the empty string, not null, for an unknown URI or for an item with no file name.
        return item == null || item.filename.isEmpty() ? "" : new File(getDirectory(), item.filename).getPath();
    }

    public synchronized String getCachedPath(String fromUri) {
        // Only cached items give a path, so an item that has a file name but is not cached still
        // gives the empty string.
        return isCached(fromUri) ? getItemPath(fromUri) : "";
    }

    public String getDirectory() {
        // Item files live under external storage, not in the app's files folder where the map
        // itself is saved.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Reads the map saved in a file of the app's files folder; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A read map has the default capacity and no listeners; no eviction runs while loading, so
        // it can hold more cached items than its capacity.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(TextFile.read(context, filename));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // item() appends each URI in array order, which restores the oldest-first order
                // that write saved; a URI that appears twice reuses one item, and the later fields
                // win.
                CacheItem item = map.item(json.getString("uri"));
                item.filename = json.getString("filename");
                item.size = json.getInt("size");
                item.progress = json.getInt("progress");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.cached = json.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet is not an access, so saving leaves the order unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("filename", item.filename)
                        .put("size", item.size).put("progress", item.progress)
                        .put("status", item.status.name()).put("cached", item.cached));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        TextFile.write(context, filename, array.toString());
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Formatter treats a negative byte as unsigned, so every byte gives exactly two
                // digits, for example -1 gives ff, and the result has 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
