/*
 * Holds a playlist's descriptive fields, its player state and its tracks. PlaylistLoader reads or
 * writes one as a JSON object in the app's files folder, wrapping each job in run so its state
 * goes from PENDING to RUNNING and then to FINISHED or FAILED. A loaded playlist and its timestamp
 * are kept only after the whole file has parsed. PlaylistExpander is itself the playlist it
 * builds: it appends tracks from parallel arrays while its own state is RUNNING, so cancel stops
 * it between tracks.
 */
package com.ixbetec.pd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks, with the player's settings for it.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String category;
    public String creator;
    public String settings;
    public int shuffleMode;
    public int repeatMode;
    public int trackIndex;
    public long trackPosition;
    /**
     * Final, so the loader and the expander fill this list in place rather than replace it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files folder, stamped with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile so other threads see changes; run overwrites only RUNNING, so a value set
         * elsewhere during the work is kept.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in milliseconds. */
        public long timestamp;
        /**
         * Null until a load succeeds, unless passed to the constructor; save reads its fields, so
         * it must be set first.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
        public void load(Context context, String fileName) throws IOException {
            run(() -> {
                // Text fields use optString with a null fallback, so an absent key gives null; the
                // numbers and the tracks array use get, so any one missing fails the whole load.
                JSONObject json = new JSONObject(TextFile.read(context, fileName));
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.creator = json.optString("creator", null);
                loaded.settings = json.optString("settings", null);
                loaded.shuffleMode = json.getInt("shuffleMode");
                loaded.repeatMode = json.getInt("repeatMode");
                loaded.trackIndex = json.getInt("trackIndex");
                loaded.trackPosition = json.getLong("trackPosition");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Set only after every field has parsed, just before playlist, so a failed load
                // leaves both the old timestamp and the old playlist.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            });
        }

        public Playlist getPlaylist(Context context) {
            // The context is not used.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            run(() -> {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // JSONObject.put with a null value removes the key, so null text fields are left
                // out and come back as null through optString; timestamp is the save time in
                // milliseconds since the epoch.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("creator", playlist.creator).put("settings", playlist.settings)
                        .put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
                        .put("trackIndex", playlist.trackIndex).put("trackPosition", playlist.trackPosition)
                        .put("tracks", tracks).put("timestamp", System.currentTimeMillis());
                TextFile.write(context, fileName, json.toString());
            });
        }

        private interface Work {
            void run() throws IOException, JSONException;
        }

        /** Runs the work as this loader's state: RUNNING, then FINISHED or FAILED unless cancelled meanwhile. */
        private void run(Work work) throws IOException {
            state = LoadState.RUNNING;
            // Starts as FAILED so that any exception, runtime ones included, ends FAILED; a
            // JSONException is wrapped as IOException, while an IOException such as
            // FileNotFoundException passes through unchanged.
            LoadState end = LoadState.FAILED;
            try {
                work.run();
                end = LoadState.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Writes the end state only over RUNNING, so a state changed by another thread
                // during the work wins.
                if (state == LoadState.RUNNING) {
                    state = end;
                }
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Makes a playlist, with the fields set on it, of the tracks given as string arrays.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * A state of its own, kept apart from any loader, that only borrows the loader's enum.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /** Adds a track for each index of the arrays: its file's URL, title, description and type. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a second expand after FINISHED, or any expand
            // after cancel, adds no tracks and just returns this.
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // The state is checked before each track, so a cancel from another thread stops the
            // adding. titles, descriptions and trackTypes must be at least as long as files.
            // Example: three files and a cancel after the first gives one track, and the state
            // stays CANCELLED.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state == PlaylistLoader.LoadState.RUNNING) {
                // Reached only when the loop ran without a cancel.
                state = PlaylistLoader.LoadState.FINISHED;
            }
            return this;
        }

        public Playlist getResult() {
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
