/*
 * Tests the player screen end to end under Robolectric. Each test serves two small tracks from a
 * local HTTP server, starts the activity, and runs a Host until the services the activity started
 * and the main thread have no work left. It then drives the activity's list by clicks and long
 * presses. Results are read from the static AudioService playlist, the playlist manager's saved
 * status, the downloaded files and the shown dialogs and toasts.
 */
package com.ixbetec.pd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * These are the bodies served for /track1.mp3 and /track2.mp3; the download test compares each
     * downloaded file with them byte for byte.
     */
    private static final byte[][] TRACKS = {"ID3 track one".getBytes(), "ID3 track two".getBytes()};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private HttpServer server;
    private Audioplayer_1588053061_d74b02d8de player;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted external storage. The download test unmounts it later to make a
        // pick fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Map<String, byte[]> files = new HashMap<>();
        files.put("/track1.mp3", TRACKS[0]);
        files.put("/track2.mp3", TRACKS[1]);
        // the port that the sample tracks' URLs name
        server = Host.serve(8642, files);
        // Starting the activity also runs the host, so the list is filled by the time the next
        // line reads it.
        player = start();
        // This takes the list to be the first child of the content view, as titles() does.
        list = (ListView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        // A delay of zero stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private Audioplayer_1588053061_d74b02d8de start() {
        Audioplayer_1588053061_d74b02d8de started = Robolectric.buildActivity(Audioplayer_1588053061_d74b02d8de.class)
                .setup().get();
        // setup() only takes the activity to resumed; the services it started, and the work they
        // post back to the main thread, run here.
        host.run();
        return started;
    }

    private static List<String> titles(Audioplayer_1588053061_d74b02d8de player) {
        ListView list = (ListView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add((String) list.getItemAtPosition(i));
        }
        return titles;
    }

    /**
     * The click starts a download that host.run finishes. The track is then read from
     * AudioService's static playlist, whose localPath names the downloaded file.
     */
    private AudioItem pick(int position) {
        list.performItemClick(null, position, position);
        host.run();
        return AudioService.getPlaylist().tracks.get(position);
    }

    private Dialog longPress(int position) throws InterruptedException {
        // The listener is called directly, with no view. If no dialog has been shown yet the
        // condition already holds, so this relies on the listener showing its dialog before it
        // returns; a progress dialog is waited out for at most five seconds.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFirstStartSavesTheSampleTracksTheNextLoadsThem() {
        List<String> samples = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        assertEquals(samples, titles(player));
        // setUp's start found no saved playlist, so it saved the sample one (SAVED); a second
        // start then loads that file (FRESH).
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588053061_d74b02d8de_PlaylistManager.readStatus(app));

        Audioplayer_1588053061_d74b02d8de next = start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588053061_d74b02d8de_PlaylistManager.readStatus(app));
        assertEquals(samples, titles(next));
    }

    @Test
    public void pickingATrackDownloadsItUnlessThereIsNoStorage() throws Exception {
        for (int i = 0; i < TRACKS.length; i++) {
            assertArrayEquals(TRACKS[i], Files.readAllBytes(new File(pick(i).localPath).toPath()));
        }

        // With storage gone, the next pick cannot store its download, and the activity records the
        // SHA-1 of the track's URL instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0);
        // the SHA-1 of http://localhost:8642/track1.mp3
        assertEquals("7d7a036d713419341fab47f52c4b2785e58bf809", player.lastFailedSha1Sum);
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        // Track 1 has not been downloaded, so the dialog shows only the title and description from
        // the resources.
        AlertDialog notDownloaded = (AlertDialog) longPress(1);
        assertEquals("Second Track", shadowOf(notDownloaded).getTitle());
        assertEquals("The second sample track", shadowOf(notDownloaded).getMessage());

        // Downloading track 0 gives it a local path, and the metadata shadow is keyed on that
        // path.
        String path = pick(0).localPath;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        AlertDialog tagged = (AlertDialog) longPress(0);
        assertEquals("First Track", shadowOf(tagged).getTitle());
        // The message joins artist, album, genre and description, in that order, with newlines.
        assertEquals("The Artist\nThe Album\nJazz\nThe first sample track", shadowOf(tagged).getMessage());

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        // The listener is called without longPress, because no dialog is expected and longPress
        // would return the earlier tagged dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
