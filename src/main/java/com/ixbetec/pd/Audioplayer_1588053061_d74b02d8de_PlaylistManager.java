/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and cancels them when a cancel intent arrives. Every status change goes through setStatus, which
 * keeps it in memory and also writes it to SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks work without a service instance. A loaded or expanded playlist is kept in
 * a static field that later expand and save requests read. Results go to AudioService and out as
 * local broadcasts whose extras use the EXTRA_ constants. onStartCommand handles cancel intents on
 * the main thread while the worker may still be busy.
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

/**
 * Singleton-like service responsible for loading, expanding and saving a {@link Playlist Playlist}.
 */
public class Audioplayer_1588053061_d74b02d8de_PlaylistManager
    extends IntentService
    {

    // Constants
    public static String getPreferencePrefix()
    {
    // Serves two purposes: it names the SharedPreferences file, and it is the prefix for the
    // PLAYLIST_SAVED, PLAYLIST_LOADED and PLAYLIST_EXPANDED action strings built in the broadcast
    // code.
    return "com.ixbetec.pd.Audioplayer_1588053061_d74b02d8de.PlaylistManager.";
    }
    /**
     * Key under which the status is stored as its enum name(), which readStatus turns back into an
     * enum with valueOf.
     */
    private static final String PREFERENCES_STATUS = "STATUS";

    // Intent actions, broadcasts, and extra keys
    public static final String ACTION_LOAD = "com.ixbetec.pd.Audioplayer_1588053061_d74b02d8de.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixbetec.pd.Audioplayer_1588053061_d74b02d8de.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixbetec.pd.Audioplayer_1588053061_d74b02d8de.PlaylistManager.action.SAVE";
    /**
     * onHandleIntent does nothing for this action; onStartCommand sets the flags and stops the
     * service before the intent is queued.
     */
    public static final String ACTION_CANCEL = "com.ixbetec.pd.Audioplayer_1588053061_d74b02d8de.PlaylistManager.action.CANCEL";

    /**
     * Carries the current status name under EXTRA_ERROR_STATUS, plus the file name and playlist id
     * when they are not null.
     */
    public static final String BROADCAST_ERROR = "com.ixbetec.pd.Audioplayer_1588053061_d74b02d8de.PlaylistManager.broadcast.ERROR";
    /**
     * Sent only by a load that was not cancelled but gave no playlist, meaning loadPlaylist left
     * the status at STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixbetec.pd.Audioplayer_1588053061_d74b02d8de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The extra keys use a shorter prefix than the action strings, so receivers must read them
     * through these constants.
     */
    public static final String EXTRA_ERROR_STATUS = "com.ixbetec.pd.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ixbetec.pd.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
     * missing, the load handler uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixbetec.pd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixbetec.pd.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras give the resource ids of string arrays read during expansion. Each
     * defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.ixbetec.pd.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixbetec.pd.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixbetec.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixbetec.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixbetec.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Member variables
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError also sends its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread, and checked by the load and expand handlers
     * on the worker thread.
     */
    private volatile boolean cancelled;

    // Playlist loader and expander (the one and only)
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and expander in use are kept in fields so that onStartCommand and onDestroy,
     * running on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Communication
    private LocalBroadcastManager broadcastManager;

    /**
     * Simple constructor required by a service.
     */
    public Audioplayer_1588053061_d74b02d8de_PlaylistManager()
        {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588053061_d74b02d8de_PlaylistManager");
        }

    // region Intent creation methods

    static Intent createLoadIntent(final Context context, String filename)
        {
        // Builds an explicit load intent with a maximum age of 0, which means loadPlaylist accepts
        // the file whatever its timestamp.
        Intent saveIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588053061_d74b02d8de_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        saveIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return saveIntent;
        }

    // endregion

    // region Helper methods

    private Playlist loadPlaylist(final String fileName, long maxAgeMilliSecs)
        {
        // Returns null when the load is cancelled, fails, is stale, or throws, and the status set
        // in each case tells them apart. A cancelled load returns without changing the status, and
        // the caller then reports CANCELLED_LOADING.
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            {
            try
                {
                // Try to load the given file into the new playlist
                long currentTimeInMilliSecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                // Check if loaded playlist data is still valid
                long elapsedTimeInMilliSecs = currentTimeInMilliSecs - loader.timestamp;
                // For example, with maxAge 86400000 and a file timestamp 90000000 ms before the
                // load began, elapsed exceeds maxAge and the result is STALE. A timestamp later
                // than the start time makes elapsed negative and also counts as stale.
                if ((maxAgeMilliSecs > 0) && ((elapsedTimeInMilliSecs < 0) || (elapsedTimeInMilliSecs > maxAgeMilliSecs)))
                    {
                    // If loaded data is no longer valid, it is considered stale
                    setStatus(PlaylistStatus.STALE);
                    return null;
                    }

                // Once the loader has succesfully loaded, extract the resulting playlist
                newPlaylist = loader.getPlaylist(this);

                // If everything went OK, update the status and notify the media player
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist statically and
                // sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(newPlaylist);
                }
            catch (FileNotFoundException e)
                {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e)
                {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
                }
            }

        return newPlaylist;
        }

    /**
     * Reads the persisted status, so any context can ask without a service instance. It gives
     * UNKNOWN when nothing was ever written; valueOf throws IllegalArgumentException if the stored
     * text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
        {
        // Default return value - UNKNOWN
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        // Try to recover persisted data
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getPreferencePrefix(), MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCES_STATUS))
            returnValue = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));

        return returnValue;
        }

    /**
     * Replaces the static playlist that later expand and save requests use.
     */
    static void setLoadedPlaylist(Playlist value)
        {
        loadedPlaylist = value;
        }

    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast
     * without touching the loader. Otherwise the playlist is wrapped in a new loader that does the
     * writing.
     */
    private void savePlaylist(Playlist playlist, String fileName)
        {
        // Check for valid playlist and file name
        if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
            {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
            }

        // Clone received Playlist and prepare to save it
        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces the loader field; while the status is SAVING, onDestroy
        // leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        // Try to save playlist and update persisted data
        try
            {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
            }
        catch (IOException e)
            {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            e.printStackTrace();
            }
        }

    /**
     * Every status change passes through here so the in-memory value and the persisted value stay
     * the same.
     */
    private void setStatus(PlaylistStatus newStatus)
        {
        status = newStatus;
        saveStatus(PREFERENCES_STATUS, newStatus);
        }

    // endregion

    // region Persist data

    private void saveStatus(String preference, PlaylistStatus status)
        {
        // Update persisted data
        SharedPreferences preferences = getSharedPreferences(getPreferencePrefix(), MODE_PRIVATE);
        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                editor.putString(preference, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus on another
                // thread sees the new value.
                editor.commit();
                }
            }
        }

    // endregion

    // region Broadcast functions

    private void broadcastSaved(String fileName)
        {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1588053061_d74b02d8de_PlaylistManager.getPreferencePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
        }

    private void broadcastError(String fileName, String playlistId)
        {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the time of the call, so callers set the error status before
        // broadcasting.
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
        }

    // endregion

    // region Accessors

    static Playlist getLoadedPlaylist()
        {
        return loadedPlaylist;
        }

    static boolean isExpanding(ContextWrapper contextWrapper)
        {
        // Like the two checks below, this reads only the persisted value, which may still hold the
        // last status of a service that has already stopped.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }

    static boolean isLoading(ContextWrapper contextWrapper)
        {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
        // during expansion.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        }

    static boolean isSaving(ContextWrapper contextWrapper)
        {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        }

    // endregion

    // region Service overrides

    @Override
    public void onCreate()
        {
        // onCreate runs before any onHandleIntent call, so broadcastManager is set before the
        // broadcast helpers use it.
        super.onCreate();

        // Initialize communication
        broadcastManager = LocalBroadcastManager.getInstance(this);
        }

    /**
     * A loader is not cancelled while saving, so a save in progress can finish. Only pending or
     * running work is cancelled.
     */
    @Override
    public void onDestroy()
        {
        // If service is destroyed without having been explicitly cancelled first, cancel loading any data
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        // Call super destroy
        super.onDestroy();
        }

    /**
     * IntentService calls this on its worker thread, one intent at a time, in the order they
     * arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent)
        {
        // If there are no incoming intents, ignore request
        if (intent == null)
            return;

        // Dispatch the handling of the Intent
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
            {
            // Update status
            setStatus(PlaylistStatus.LOADING);

            // Load extra data (maximum age defaults to one day)
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // Try to load given file into a playlist
            Playlist newPlaylist = null;
            // A missing or empty file name skips loading and reports ERROR_LOADING at once.
            if ((fileName != null) && (!"".equals(fileName)))
                newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
            else
                {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
                }

            // Check if task was cancelled or errors occurred
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                // Cancellation is checked before the null result, so a cancelled load sends
                // BROADCAST_ERROR with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                }
            else if (newPlaylist == null)
                {
                Intent errorIntent = new Intent();
                errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
                errorIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(errorIntent);
                }

            // If successfully loaded, keep the new playlist and notify third parties
            else
                {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(Audioplayer_1588053061_d74b02d8de_PlaylistManager.getPreferencePrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored statically before its id is read for the broadcast, so receivers that
                // call getLoadedPlaylist see the new playlist.
                loadedPlaylist = newPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        else if (ACTION_EXPAND.equals(action))
            {
            // Update status
            setStatus(PlaylistStatus.EXPANDING);

            // Get current playlist or return if it does not exist
            Playlist currentPlaylist = loadedPlaylist;
            // The id is saved here so the cancel and error broadcasts below can name the playlist.
            String currentPlaylistId = null;
            if (currentPlaylist != null)
                currentPlaylistId = currentPlaylist.id;
            else
                {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
                }

            // Load extra data
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String currentFileName = intent.getStringExtra(EXTRA_FILENAME); // To save if requested
            // An empty file name forces saving off. A null name does not, and savePlaylist then
            // rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (("".equals(currentFileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Create and execute an expander, then save the resulting playlist to a file
            Playlist expandedPlaylist = null;
            if (cancelled)
                {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                }
            else if (currentPlaylist != null)
                {
                // Get resources
                Resources resources = getResources();
                if (resources != null)
                    {
                    // Once we have the resources, expand current playlist
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null)
                        {
                        // Recover and check resources
                        String[] files = resources.getStringArray(filesResourceId);
                        // A resource id left at its default of 0 names no array, and
                        // getStringArray throws Resources.NotFoundException for it.
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // Expand the playlist using those resources
                        expander.shuffleMode = currentPlaylist.shuffleMode;
                        // Shuffle mode, repeat mode, track index and position are copied from the
                        // current playlist onto the expander before it expands.
                        expander.repeatMode = currentPlaylist.repeatMode;
                        expander.trackIndex = currentPlaylist.trackIndex;
                        expander.trackPosition = currentPlaylist.trackPosition;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                        }
                    }
                }

            // Check if task was cancelled
            if ((expander != null) && expander.isCancelled())
                {
                // Checked after expansion, so a cancel that arrives while expand runs is reported
                // as CANCELLED_EXPANDING and nothing is saved.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
                }

            // If successfully expanded
            if (expandedPlaylist != null)
                {
                // Update status and notify media player that there is a new playlist available & broadcast
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before it replaces the static one and
                // before PLAYLIST_EXPANDED is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                    {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Audioplayer_1588053061_d74b02d8de_PlaylistManager.getPreferencePrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    }

                // If requested, save the resulting playlist
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, currentFileName);
                }
            else
                {
                // A null expansion result that was not cancelled is reported as ERROR_EXPANDING
                // with the original playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
                }
            }
        else if (ACTION_SAVE.equals(action))
            {
            setStatus(PlaylistStatus.SAVING);
            // When no playlist has been loaded, savePlaylist receives null and reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        else if (ACTION_CANCEL.equals(action))
            {
            // Cancellation is handled in onStartCommand
            }
        }

    /**
     * This runs on the main thread when an intent is delivered, before it is queued, so a cancel
     * can reach work that is still running. The cancel intent is still passed to super and queued,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        // If this is a cancel intent, dispatch cancellation operations
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            {
            // Set cancelled flag and cancel loader and expander
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // Explicitly stop the service
            stopSelf();
            }

        // Start service normally
        return super.onStartCommand(intent, flags, startId);
        }

    // endregion

    }
