/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * LOAD and EXPAND store their result in the static currentPlaylist, which EXPAND and SAVE read
 * back, so those two only have something to work on after a load or setCurrentPlaylist. Every step
 * records a PlaylistStatus both in a volatile field and in shared preferences, which lets the
 * static readers check progress from other components. CANCEL is handled in onStartCommand, which
 * flags the loader and expander that the worker checks after each job.
 */
package com.ixbetec.pd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588051911_1362c0a24c_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by all callers. Each successful load or expansion replaces it, and
     * the EXPAND and SAVE branches read it.
     */
    private static Playlist currentPlaylist = null;
    /** Indicates if the currently running task has been cancelled. */
    private volatile boolean cancelled;
    /** Broadcast manager to which this intent service will send broadcast messages. */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status given to setStatus, sent in the STATUS extra of error and not-loaded broadcasts.
     * It is volatile because onDestroy reads it on the main thread while jobs write it on the
     * worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The object that loads playlists from the device's persistent storage. */
    private volatile Playlist.PlaylistLoader loader;
    /** The object that expands playlists from resource arrays. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads the status that saveStatus persisted under the same preferences name and "STATUS" key,
     * and returns UNKNOWN when nothing was saved. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager", MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String savedStatus = prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()
                );
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return status;
    }

    /**
     * This helper and the two below read the preferences afresh on each call, so they reflect the
     * latest committed status rather than any instance field.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //* package, class methods *//
    static Intent createLoadIntent(Context context, String filename) {
        // Targets this service explicitly by class. The extras set here are read back in the LOAD
        // branch of onHandleIntent.
        Intent loadIntent = new Intent(
                Audioplayer_1588051911_1362c0a24c_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1588051911_1362c0a24c_PlaylistManager.class
        );
        loadIntent.putExtra(
                Audioplayer_1588051911_1362c0a24c_PlaylistManager.Extras.FILENAME, filename
        );
        // Setting max age to 0 means it can never be considered stale
        loadIntent.putExtra(
                Audioplayer_1588051911_1362c0a24c_PlaylistManager.Extras.MAX_AGE_MILLISECS, 0L
        );
        return loadIntent;
    }

    //CHECKSTYLEOFF
    public static String getPrefix() {
        // Returns the prefix the ACTION_ strings begin with; for example, the prefix plus
        // "action.LOAD" gives ACTION_LOAD. The Extras keys use a different prefix.
        return "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.";
    }
    //CHECKSTYLEON
    public Audioplayer_1588051911_1362c0a24c_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Audioplayer_1588051911_1362c0a24c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so intents are handled one after another in arrival
        // order. A CANCEL intent also arrives here, but its work was already done in
        // onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            // Load
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extras.FILENAME);
                // Without the extra, a file whose timestamp is more than 86400000 ms (24 hours)
                // old counts as stale. createLoadIntent passes 0 instead, which turns the age
                // check off.
                long maxAge = intent.getLongExtra(
                        Extras.MAX_AGE_MILLISECS, 86400000L
                );
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after the load returns, so a cancelled load is
                    // reported as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled ||
                            (loader != null && loader.isCancelled())
                                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra(Extras.FILENAME, filename);
                            result.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // Reached when loadPlaylist returned nothing, so status carries what it
                        // recorded, such as STALE for a file older than maxAge, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(Extras.STATUS, status.name());
                        notLoaded.putExtra(Extras.FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    // A null or empty filename ends here without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loaded = currentPlaylist;
                // Expansion builds on the playlist kept by an earlier load or setCurrentPlaylist.
                // With none, it ends in ERROR_EXPANDING and the broadcast carries neither a
                // filename nor an id.
                if (loaded != null) {
                    // for error reporting later
                    String id = loaded.id;
                    // Each id must name a string array resource. The default 0 is never a valid
                    // resource id, so getStringArray throws Resources.NotFoundException when one
                    // of these extras is absent.
                    int filesId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Extras.FILENAME);
                    // Saving needs the flag plus a filename that is not empty. A null filename
                    // still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            Extras.SAVE_AFTER_EXPANDING, false
                    );
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    } else if (loaded != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs. The loaded playlist's id, title, description,
                            // category, creator and settings carry over to the expanded one.
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                            if (expander != null) {
                                String[] fileNames = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                expander.description = loaded.description;
                                expander.category = loaded.category;
                                expander.creator = loaded.creator;
                                expander.settings = loaded.settings;
                                expanded = expander.expand(fileNames, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }
                    // A cancel that lands during expand takes precedence over any result. The id
                    // captured earlier names the playlist in the broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and currentPlaylist
                        // is replaced so that a later SAVE writes the expanded list.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            result.putExtra(Extras.PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // Saving afterwards moves the status on from EXPANDED to SAVING, then to
                        // SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds. With no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Extras.FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before it joins the worker queue.
        // That way a CANCEL takes effect at once instead of waiting behind the job in progress.
        // The worker checks the flag and the cancelled states once its load or expand returns.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled, except while saving, because savePlaylist puts
        // its own loader in the same field for the write.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    //* private, instance methods *//
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so that cancellation from the main thread can reach it during the
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Collects only the failure outcomes and applies them after the try; FRESH and STALE
            // are set directly. This local shadows the field of the same name.
            PlaylistStatus status = null;
            try {
                // Taken before the load, so time spent loading does not count toward the age. For
                // example, with maxAge 86400000 and a file stamped 25 hours earlier, age is
                // 90000000, which exceeds maxAge, so the status becomes STALE and null is
                // returned. A timestamp in the future gives a negative age and is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any missing input is reported as ERROR_SAVING, with the filename in the broadcast when
        // one was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the write. onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts, and the saved copy is what readStatus and
     * its helpers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager", MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Every error carries the current status name. The filename and playlist id are added only
     * when given, so receivers must cope with either being absent.
     */
    private void broadcastError(String path, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Extras.STATUS, status.name());
        if (path != null) {
            error.putExtra(Extras.FILENAME, path);
        }
        if (playlistId != null) {
            error.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    //CHECKSTYLEOFF
    private static final String ACTION_LOAD =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.action.SAVE";

    /**
     * Actions sent to local broadcast receivers, which must register for these exact strings. The
     * four above are the requests this service accepts.
     */
    private static final String ACTION_ERROR =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PLAYLIST_LOADED =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys used in both requests and broadcasts. They use a shorter prefix than the action
     * strings, so getPrefix does not build them.
     */
    static class Extras {
        public static final String FILENAME =
                "com.ixbetec.pd.PlaylistManager.extra.FILENAME";

        public static final String TITLES_RES_ID =
                "com.ixbetec.pd.PlaylistManager.extra.TITLES_RES_ID";

        public static final String DESCRIPTIONS_RES_ID =
                "com.ixbetec.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        public static final String TRACK_TYPES_RES_ID =
                "com.ixbetec.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        public static final String FILES_RES_ID =
                "com.ixbetec.pd.PlaylistManager.extra.FILES_RES_ID";

        public static final String SAVE_AFTER_EXPANDING =
                "com.ixbetec.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        public static final String STATUS =
                "com.ixbetec.pd.PlaylistManager.extra.STATUS";

        public static final String PLAYLIST_ID =
                "com.ixbetec.pd.PlaylistManager.extra.PLAYLIST_ID";

        /**
         * Holds a long in milliseconds. Zero or any negative value turns off the staleness check
         * in loadPlaylist.
         */
        public static final String MAX_AGE_MILLISECS =
                "com.ixbetec.pd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }
    //CHECKSTYLEON

}
