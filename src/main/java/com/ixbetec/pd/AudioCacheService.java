/*
 * Keeps one in-memory audio cache map as the current cache, named by a filename, and drives
 * separate loader, saver, downloader and updater services that report back through local
 * broadcasts. Clients reach it by start intents in onStartCommand or through the
 * AudioCacheProvider methods on a bound instance. download() puts the service in the foreground,
 * tracks each started URI in pendingDownloads and counts starts in foregroundCount. The receivers
 * update item status, rebroadcast AudioCache events and leave the foreground when the count
 * returns to zero, saving first if anything changed. Maps are shared by filename through a static
 * table, and lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.ixbetec.pd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheProvider so bound clients, which receive a LocalBinder around this
 * instance, can call the item and download methods directly instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * Handles AudioCacheLoader results in two modes: a normal load of the current file, and a
     * merge-and-delete load of another file that mergeAndDelete() requested.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            // A LOADED result is ignored unless it names a non-empty file.
            if ("com.ixbetec.pd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.ixbetec.pd.extra.MERGE_AND_DELETE", false);

                    // if the flag MERGE_AND_DELETE is set, just merge map and delete file in background
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        // The merge applies only to a file other than the current one. The loaded
                        // map has merge called on it with the current map as argument, and then it
                        // replaces cache.
                        if (file != null && file.length() > 0 && !file.equals(currentFilename)) {
                            // Only a map found in the static table under this name is used. If
                            // none is there, loaded stays false and nothing is broadcast.
                            AudioCacheMap cacheMap = getCache(file);
                            if (cacheMap != null) {
                                // The listeners are reattached so status changes and deletions
                                // from the adopted map reach this service instance.
                                cacheMap.deleteListener = cacheListener;
                                cacheMap.statusListener = statusListener;
                                // The merge is skipped when the map already is the current one, or
                                // when there is no current map to fold in.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.merge(cache);
                                }
                                cache = cacheMap;
                                // The adopted map is registered under the current filename, so
                                // that name now maps to the merged result, while the source name
                                // is dropped from the table below.
                                if (currentFilename != null) {
                                    putCache(currentFilename, cache);
                                }
                                // delete file
                                File f = getFileStreamPath(file);
                                final String filePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask delFile = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the result of the deletion is not needed here
                                        }
                                    });
                                    delFile.execute(filePath);
                                }
                                // Recording the name as not found makes a later mergeAndDelete for
                                // the same file return without starting the loader again.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && AudioCacheService.cacheMaps !=
                                        null) {
                                    // With the entry removed, getCache(file) returns null from now
                                    // on, so the source map cannot be adopted a second time.
                                    AudioCacheService.cacheMaps.remove(file);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping lastChangeTime makes hasUnsavedChanges true (it is now
                            // later than lastSaveTime), so the next saveCacheIfChanged writes the
                            // merged map to disk.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A normal load is acted on only while the loaded file is still the
                        // current one; results for any other name are ignored here.
                        if (file.equals(currentFilename)) {
                            // saveAndLoad true makes switchCache adopt the table's map for this
                            // name and merge the previous in-memory map into it. If the table
                            // holds no map, switchCache installs an empty one and starts another
                            // load.
                            switchCache(file, true);
                            if (file.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            // Clearing loadingFilename lets startLoader accept the same name
                            // again, because it refuses a name equal to the load in progress.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ixbetec.pd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                // Only a cancel of the load in progress is reported to clients; cancels of other
                // loads are dropped.
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
            } else if ("com.ixbetec.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals
                    (action)) {
                String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ixbetec.pd.extra.MERGE_AND_DELETE", false);
                // During merge-and-delete a missing file is only recorded, so the merge is not
                // retried, and clients get no error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixbetec.pd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ixbetec.pd.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete load stay silent; only an error for the load in
                // progress produces an AudioCache ERROR broadcast.
                if (!mergeAndDelete && file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome for the save in progress clears savingFilename
     * and then starts the load waiting in pendingFilename, if any, so that a load never overlaps
     * the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            if ("com.ixbetec.pd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                // Results for a name other than the save in progress are ignored, which also skips
                // the pending-load hand-off.
                if (file != null && file.equals(savingFilename)) {
                    // Stamping lastSaveTime after the save makes hasUnsavedChanges false until the
                    // next status change or merge.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFilename = "";
                    // The deferred load starts only now that the save has finished.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixbetec.pd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixbetec.pd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Routes FileDownloader events. An event is handled for the current map when the download was
     * started under the current filename, or when the current map already has an item for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(
                    "com.ixbetec.pd.extra.AUDIO_CACHE_FILENAME");
            // True only when the extra is present and equals currentFilename. For example, a
            // download started while the current file was "a" reports false after a switch to "b",
            // and is then handled only if the map for "b" has the URI.
            boolean isCurrentCache = !(audioCacheFilename == null || !audioCacheFilename.equals(currentFilename));
            if ("com.ixbetec.pd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI");
                // A DOWNLOADING event marks the item, records the URI as pending (a set, so
                // repeats add nothing) and rebroadcasts with the target path.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixbetec.pd.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This starts a new if chain, but the action can equal only one constant, so at most
            // one branch runs per event.
            if ("com.ixbetec.pd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixbetec.pd.extra.TO_PATH");
                        // The item is flagged as cached before its status becomes DOWNLOADED.
                        cache.setCached(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoloadItem = intent.getBooleanExtra(
                                "com.ixbetec.pd.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired once the file is on disk. A
                        // PendingIntent that was already cancelled is ignored.
                        if (autoloadItem) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.ixbetec.pd.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be computed before the URI leaves pendingDownloads: isPending
                        // reads that set, so checking afterwards would be false for downloads of
                        // other cache files and the counter would never drop.
                        boolean decrementCounter = isCurrentCache || isPending(fromUri);
                        // The set is reset to null when it empties; isPending treats null as empty
                        // and addPending creates a new set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // if the foreground service was started by our internal download() method it
                        // must be stopped as soon as the last file has finished its downloading
                        if (decrementCounter) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map has the URI, so a download of another
                    // cache file updates both that file's map and the current one.
                    if (!isCurrentCache) {
                        // pass the downloaded file to the AudioCacheUpdater service to take care to
                        // update the map and to save it to disk
                        String toPath = intent.getStringExtra("com.ixbetec.pd.extra.TO_PATH");
                        // The updater is started only when the cache filename, URI and target path
                        // are all non-empty.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.ixbetec.pd.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every extra of the downloader event carries the autoplay
                                // flag and its PendingIntent into the updater request along with
                                // the explicit keys below.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixbetec.pd.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);
                            updaterIntent.putExtra("com.ixbetec.pd.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixbetec.pd.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.ixbetec.pd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // A PROGRESS event only refreshes the notification; the cache item itself is not
                // changed.
                String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra(
                            "com.ixbetec.pd.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixbetec.pd.extra.TOTAL_BYTES",
                            0);
                    String toPath = intent.getStringExtra("com.ixbetec.pd.extra.TO_PATH");
                    String filename = "";
                    // The text shows just the file name. For example, "/data/files/audio/a1.mp3"
                    // becomes "a1.mp3"; with no '/', "dir\\b.mp3" becomes "b.mp3"; a path with no
                    // separator is shown whole; a null path shows "".
                    if (toPath != null) {
                        // remove the path from the filename...
                        int idx = toPath.lastIndexOf('/');
                        if ( idx < 0) {
                            idx = toPath.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            filename = toPath.substring(idx + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // update the notification...
                    NotificationCompat.Builder n = getNotificationBuilder().setContentText(
                            filename).setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = n.build();
                    // The id is the same as the one startForeground uses, so this updates the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixbetec.pd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI");
                // A cancelled download is marked CANCELLED, but no cancel broadcast goes to
                // clients from here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The counter is decremented only for downloads of the current file or URIs
                    // still pending, which matches the starts that incremented it.
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // if the foreground service was started by our internal download() method it
                        // must be stopped as soon as the last file has finished its downloading
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixbetec.pd.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    // With a message, the error broadcast carries it in the FILE extra; without
                    // one, broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.ixbetec.pd.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.ixbetec.pd.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.ixbetec.pd.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    // As with a cancel, the failed download leaves pendingDownloads and may end
                    // the foreground state.
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Size passed as the first argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to other cache files. Only URIs
     * still in pendingDownloads count down foregroundCount, and SAVED is reported to clients as
     * DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixbetec.pd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixbetec.pd.extra.PATH");
                    boolean autoloadItem = intent.getBooleanExtra(
                            "com.ixbetec.pd.extra.AUTOPLAY", false);
                    // Autoplay is fired here, after the updater has stored the item, using the
                    // extras copied from the original downloader event.
                    if (autoloadItem) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.ixbetec.pd.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A pending URI is released and counted down. Any other URI is still reported
                    // as DOWNLOADED, but the counter is not touched.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // if the foreground service was started by our internal download() method it
                        // must be stopped as soon as the last file has finished its downloading
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }

                }
            } else if ("com.ixbetec.pd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // if the foreground service was started by our internal download() method
                        // it must be stopped as soon as the last file has finished its downloading
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixbetec.pd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the file whose map is in cache. The empty string means none has been chosen yet,
     * which setCurrentFile treats as the first switch.
     */
    private String currentFilename = "";
    /**
     * Name of the load in progress. onCreate sets it to "" and the loader results clear it;
     * startLoader refuses a second start for the same name.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress. startSaver drops a request whose name equals it; the saver
     * results clear it.
     */
    private String savingFilename;
    /**
     * A load deferred until the running save ends; the saver receiver starts it and clears it.
     */
    private String pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Declared before cache, so it is already set when cache's initializer passes it in. It turns
     * each deletion outcome from a map into a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String file, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, file);
            } else {
                // The error names the file path through the unable_to_delete_file string resource.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Created when the instance is constructed; onCreate replaces it only if it is null or the
     * EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    LocalBroadcastManager localBroadcastManager;
    /**
     * Times in milliseconds. There are unsaved changes only when the last change is later than the
     * last save; both start at 0, so a new service has none.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Number of download() starts not yet matched by a final result; the foreground notification
     * stays while it is above zero.
     */
    private int foregroundCount;
    /**
     * URIs whose downloads this service started or saw start; null instead of an empty set.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Optional listener that receives every status change after the STATUS_CHANGE broadcast.
     */
    private AudioCacheProvider.StatusListener listener;

    /**
     * Static, so every instance shares it by filename. It is created lazily, and ConcurrentHashMap
     * refuses null keys and values, which is why putCache removes the entry instead of storing a
     * null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty name; a null map removes that name's entry.
     */
    public static void putCache(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String file) {
        AudioCacheMap map = null;
        if (file != null && file.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(file);
        }
        return map;
    }

    /**
     * Stores true under "notfound_" plus the name, for example "notfound_list1", in the private
     * "AudioCacheService" preferences that mergeAndDelete reads. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map in the static table and marks the name as being saved before starting the
     * saver. A second request for the name already being saved is dropped, not queued; a null map
     * or empty name does nothing.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    putCache(filename, map);
                    saverIntent.putExtra("com.ixbetec.pd.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Makes filename current. If the table has no map for it, a new empty map becomes current at
     * once and a load starts, and the later LOADED result calls this again with saveAndLoad true.
     * If a map exists, it is adopted with listeners reattached, and the old map is merged into it
     * only when saveAndLoad is set.
     */
    private void switchCache(String filename, boolean saveAndLoad) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = cacheListener;
            cacheMap.statusListener = statusListener;
            if (saveAndLoad && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // Set after either path, so startLoader above runs while currentFilename still holds the
        // previous name.
        currentFilename = filename;
    }

    /**
     * Called when the foreground count reaches zero and from onDestroy; it saves under the current
     * filename only if there are unsaved changes.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.FROM_URI", fromUri);
        i.putExtra("com.ixbetec.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * For example, a change at 5000 ms and a save at 4000 ms give true; after a SAVED result
     * stamps 6000 ms it gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each call counts one more active download; repeated startForeground calls with the same id
     * only replace the notification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so every caller shares and changes the same builder. The channel id
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current in-memory map, under whatever name is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Uses a plain startService, unlike the saver, and records the name so a duplicate request is
     * ignored while it runs. Starting the pending name clears pendingFilename.
     */
    void startLoader(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixbetec.pd.extra.FILENAME", file);
                loadingFilename = file;
                startService(loaderIntent);
                if (file.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * The delegating methods below check cache for null because onDestroy sets it to null.
     */
    public void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }
    }

    public void setItemProgress(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemProgress(fromUri, size, status);
        }
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    public void setCached(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process see them,
     * and they add CATEGORY_DEFAULT.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.FROM_URI", fromUri);
        i.putExtra("com.ixbetec.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.FROM_URI", fromUri);
        i.putExtra("com.ixbetec.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The deleted file path goes in the TO_PATH extra, like the target path of download events.
     */
    void broadcastDeleted(String fromUri, String filename) {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.FROM_URI", fromUri);
        i.putExtra("com.ixbetec.pd.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Same action as the message form below, but FILE is empty and there is no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the key in FILE, unlike the downloader error path,
     * which puts its message in FILE.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction("com.ixbetec.pd.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixbetec.pd.extra.ERROR_MESSAGE", message);
        i.putExtra("com.ixbetec.pd.extra.FILE", file);
        localBroadcastManager.sendBroadcast(i);
    }

    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * The name must not be null. The same name does nothing; when no file was current, the map is
     * switched with merging. Otherwise, for example current "a" and new "b", the map for "a" is
     * registered and saved under "a", and then "b" is adopted without merging or loaded fresh.
     * After onDestroy (cache null) it switches directly.
     */
    public void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(file, true);
                    return;
                }
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchCache(file, false);
        }
    }

    /**
     * False for a null URI and whenever the set is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public boolean downloadWithoutOverwrite(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * started. Returns false for a null or empty URI, a null cache or storage that is not
     * available. Each new start increments foregroundCount once, and a DOWNLOADED, CANCELLED or
     * ERROR result decrements it.
     */
    public boolean download(final String fromUri, boolean overwrite, boolean autoloadItem, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            File dstFile;
            // A cached item whose file is gone falls through and is downloaded again; only a file
            // that exists produces READY and ALREADY_IN_CACHE.
            if (!overwrite && cache.isCached(fromUri)) {
                String dstPath = cache.getItemPath(fromUri);
                dstFile = new File(dstPath);
                if (dstFile.exists()) {
                    cache.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, dstPath);
                    return true;
                }
            }
            if (StorageHelper.isStorageAvailable()) {
                // The content text is reset to "", clearing the file name the last progress update
                // left on the shared builder.
                NotificationCompat.Builder n = getNotificationBuilder().setContentText("");
                Notification notification = n.build();
                startForegroundNotification(notification);
                cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                // Ensures the cache directory exists before the downloader writes to it; the
                // mkdirs result is not checked.
                new File(cache.getDirectory()).mkdirs();
                // A filename is generated and stored for every new download before getItemPath, so
                // dstPath reflects the new name.
                String filename = cache.generateFilename(fromUri);
                cache.setFilename(fromUri, filename);
                String dstPath = cache.getItemPath(fromUri);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.ixbetec.pd.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.ixbetec.pd.extra.TO_PATH", dstPath);
                downloaderIntent.putExtra("com.ixbetec.pd.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.ixbetec.pd.extra.AUTOPLAY", autoloadItem);
                // The current filename travels with the request so the result events can be
                // matched by isCurrentCache even after a later switch.
                downloaderIntent.putExtra("com.ixbetec.pd.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                downloaderIntent.putExtra("com.ixbetec.pd.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.ixbetec.pd.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // The downloader always receives false here; the overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                downloaderIntent.putExtra("com.ixbetec.pd.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.ixbetec.pd.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloaderIntent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; the outcome comes back as a
     * FileDownloader CANCELLED event.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
                Intent cancelIntent = new Intent(
                        "com.ixbetec.pd.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixbetec.pd.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.ixbetec.pd.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra("com.ixbetec.pd.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any cached item, even if the path is empty and nothing is done. Deletion of
     * an existing file is asynchronous and reports DELETED or an error; a file already gone is
     * unflagged at once with no broadcast. Returns false when storage is unavailable or the item
     * is not cached.
     */
    public boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (StorageHelper.isStorageAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getItemPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File dstFile = new File(path);
                        if (dstFile.exists()) {
                            FileDeleteTask delFile = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cache.setCached(fromUri, false);
                                        cache.setItemStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(
                                                R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            delFile.execute(path);
                        } else {
                            cache.setCached(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        } else {
            return false;
        }
    }

    public boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    public String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        } else {
            return "";
        }
    }

    public String getCachedPath(String fromUri) {
        if (cache != null) {
            return cache.getCachedPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * The name must not be null. A name marked not found, or equal to the current file, starts
     * nothing. Otherwise the loader runs in merge-and-delete mode and its result reaches the merge
     * branch of AudioCacheLoaderReceiver.
     */
    public void mergeAndDelete(String file) {
        boolean notFound = false;
        if (file.length() > 0) {
            if (file.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService",
                        MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound && !file.equals(currentFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.ixbetec.pd.extra.FILENAME", file);
                i.putExtra("com.ixbetec.pd.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * On Android O and later the "audio_cache" channel, used by the notification builder, is
     * created with low importance and hidden on the lock screen. Each receiver is registered only
     * if not already present, and the load and save names start empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String audioManagerNotificationChannelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    audioManagerNotificationChannelName, importance);
            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY map with a fresh one of the default size.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        // Needed because statusListener is declared after cache and was still null when cache's
        // initializer ran.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixbetec.pd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixbetec.pd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixbetec.pd.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixbetec.pd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixbetec.pd.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.ixbetec.pd.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixbetec.pd.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixbetec.pd.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.ixbetec.pd.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixbetec.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixbetec.pd.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixbetec.pd.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.ixbetec.pd.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixbetec.pd.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixbetec.pd.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * START does nothing beyond keeping the service started. SAVE_CACHE and LOAD_CACHE fall back
     * to the current filename when the extra is empty, and SET_ITEM is ignored. START_NOT_STICKY
     * means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.ixbetec.pd.AudioCache.action.START")) {
            if (action.equals("com.ixbetec.pd.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null &&
                        currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // see if a condition is associated with the need or not to start the saving...
                boolean onlyIfChanged = intent.getBooleanExtra(
                        "com.ixbetec.pd.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, a save starts only when there are unsaved changes; if
                // no filename could be found, startSaver ignores the request.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.ixbetec.pd.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.ixbetec.pd.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null &&
                        currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                startLoader(filename);
            } else if (action.equals("com.ixbetec.pd.AudioCache.action.SET_ITEM")) {
                // nothing to do
            } else if (action.equals("com.ixbetec.pd.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI");
                boolean overwriteItem = intent.getBooleanExtra(
                        "com.ixbetec.pd.extra.OVERWRITE", false);
                boolean autoloadItem = intent.getBooleanExtra(
                        "com.ixbetec.pd.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.ixbetec.pd.extra.AUTOPLAY_INTENT");
                download(uri, overwriteItem, autoloadItem, autoplayIntent);
            } else if (action.equals("com.ixbetec.pd.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI");
                deleteItem(uri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no result can change state during teardown. The save is
     * started before cache is set to null because startSaver needs the map. Detaching the
     * listeners keeps the map, still in the static table, from calling back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new LocalBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every status change from the current map stamps lastChangeTime, which marks the cache as
     * unsaved, broadcasts STATUS_CHANGE with the status enum name and key, and then notifies the
     * optional listener.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.ixbetec.pd.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ixbetec.pd.extra.STATUS", newStatus.name());
            i.putExtra("com.ixbetec.pd.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };
}
