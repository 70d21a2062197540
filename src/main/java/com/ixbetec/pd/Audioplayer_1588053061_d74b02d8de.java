/*
 * The player screen lists the titles of the playlist that AudioService holds and reacts to the
 * playlist manager's local broadcasts. onCreate registers for those broadcasts and then asks the
 * manager to load PLAYLIST_FILENAME; a NOT_LOADED answer makes it set an empty playlist and ask
 * for it to be expanded from the sample resource arrays. Each other answer refills the list from
 * AudioService. A tap downloads the track, and a long press reads its tags on a worker thread.
 * trackInfoRequest is what lets only the newest track-info answer reach the main thread.
 */
package com.ixbetec.pd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The audio player screen. It lists the tracks of its playlist: picking a track downloads it into
 * the audio cache, a long press shows the track's info.
 */
public class Audioplayer_1588053061_d74b02d8de extends Activity {
    /**
     * The same name is used for the load request and as the file the expanded sample playlist is
     * saved to, so a later start can load it.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1588053061_d74b02d8de.playlist";
    /**
     * These ids go to showDialog and removeDialog and are matched in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;

    String lastFailedSha1Sum;
    String trackTitle;
    /**
     * makeTrackInfoText joins the artist, album, genre, comment and description; trackTitle
     * becomes the dialog's title.
     */
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean showingTrackInfo;

    private String trackInfoText;
    /**
     * This is the track whose info was asked for last; answerTrackInfo drops answers for any other
     * track, and null drops them all.
     */
    private AudioItem trackInfoRequest;
    /**
     * A row's position is used as an index into AudioService's playlist, so rows must keep the
     * playlist's order.
     */
    private ArrayAdapter<String> titles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1588053061_d74b02d8de_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandSamplePlaylist();
            } else {
                // Clearing first keeps a LOADED broadcast followed by an EXPANDED one from listing
                // every track twice.
                titles.clear();
                for (AudioItem track : AudioService.getPlaylist().tracks) {
                    titles.add(track.title);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(titles);
        list.setOnItemClickListener((parent, view, position, id) -> download(track(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(track(position));
            // Returning true consumes the long press, so it does not also start a download.
            return true;
        });
        setContentView(list);

        String prefix = Audioplayer_1588053061_d74b02d8de_PlaylistManager.getPreferencePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audioplayer_1588053061_d74b02d8de_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts so that the manager's answer can't
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1588053061_d74b02d8de_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate, so the receiver never outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // A managed dialog is built only once per id, so the text shown is the text at first
            // display until dropTrackInfoDialog removes it.
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == DIALOG_READING_TRACK_INFO) {
            return new ProgressDialog(this);
        }
        return super.onCreateDialog(id);
    }

    /** With no saved playlist yet, the sample tracks make a new one, which is saved. */
    private void expandSamplePlaylist() {
        // An empty playlist is set as loaded before the expand request is sent.
        Audioplayer_1588053061_d74b02d8de_PlaylistManager.setLoadedPlaylist(
                new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        Intent expand = new Intent(Audioplayer_1588053061_d74b02d8de_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1588053061_d74b02d8de_PlaylistManager.class);
        expand.putExtra(Audioplayer_1588053061_d74b02d8de_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        expand.putExtra(Audioplayer_1588053061_d74b02d8de_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(Audioplayer_1588053061_d74b02d8de_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.track_descriptions);
        expand.putExtra(Audioplayer_1588053061_d74b02d8de_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        expand.putExtra(Audioplayer_1588053061_d74b02d8de_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The expanded playlist is written to PLAYLIST_FILENAME, so the next load finds it rather
        // than expanding again.
        expand.putExtra(Audioplayer_1588053061_d74b02d8de_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private AudioItem track(int position) {
        return AudioService.getPlaylist().tracks.get(position);
    }

    private void download(AudioItem item) {
        new Downloader(item.file, new Audioplayer1588053061D74b02d8deDownloadCallback(this, item)).start(this);
    }

    void onDownloaded(AudioItem item, DownloadResult result) {
        // Once localPath is set, a long press reads the file's tags instead of answering without
        // them.
        item.localPath = result.path;
    }

    /** Reads a downloaded track's tags on a worker thread; a track not downloaded has its title and description alone. */
    private void showTrackInfo(final AudioItem item) {
        showDialog(DIALOG_READING_TRACK_INFO);
        // This is set before any answer is posted, so the identity check in answerTrackInfo
        // matches this request.
        trackInfoRequest = item;
        if (item.localPath == null) {
            // A track that is not downloaded is answered right away, but still through
            // runOnUiThread and the same check.
            answerTrackInfo(item, new Audioplayer1588053061D74b02d8deTrackInfoWithoutTags(this, item));
            return;
        }
        final TrackInfoCallback callback = new Audioplayer1588053061D74b02d8deTrackInfoCallback(this, item);
        new Thread(() -> {
            try {
                // read returns null for a file without tags, and the callback gets that null; an
                // unreadable file throws a RuntimeException, which gets the error answer.
                TrackInfo info = TrackInfo.read(item.localPath);
                answerTrackInfo(item, () -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                answerTrackInfo(item, new Audioplayer1588053061D74b02d8deTrackInfoError(this));
            }
        }).start();
    }

    /** Runs the answer to a track-info request on the main thread, unless a later request took its place. */
    private void answerTrackInfo(final AudioItem item, final Runnable answer) {
        runOnUiThread(() -> {
            // For example, after long presses on A and then on B, the field holds B, so A's late
            // answer is skipped.
            if (trackInfoRequest == item) {
                answer.run();
            }
        });
    }

    /**
     * Any answer still on its way is dropped after this.
     */
    void forgetTrackInfoRequest() {
        trackInfoRequest = null;
    }

    void makeTrackInfoText() {
        StringBuilder text = new StringBuilder();
        // Null and empty values are skipped, and newlines go only between kept values: artist "X",
        // album null, genre "" and comment "C" give "X\nC".
        for (String line : new String[] {trackArtist, trackAlbum, trackGenre, trackComment, trackDescription}) {
            if (line != null && !line.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        trackInfoText = text.toString();
    }

    void dropTrackInfoDialog() {
        // Without this, the next showDialog would show the old track's text again.
        removeDialog(DIALOG_TRACK_INFO);
    }
}
