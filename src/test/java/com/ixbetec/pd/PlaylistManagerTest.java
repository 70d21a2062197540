/*
 * Runs every test once for each of two playlist manager services, picked by the constructor's
 * parameter. Action and broadcast names are built from a per-manager prefix, while extras share a
 * single EXTRA prefix. An intent is sent with app.startService, and Host.run then starts the
 * service and idles its worker looper and the main looper, so the manager's local broadcasts reach
 * the list that setUp registered. The tests then check the saved status, the extras of the latest
 * broadcast of each kind, and the manager's static playlist.
 */
package com.ixbetec.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of both playlist managers, which differ in their names alone. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers read their extras under this one prefix, unlike their actions and broadcasts,
     * which use prefix.
     */
    private static final String EXTRA = "com.ixbetec.pd.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Any parameter other than "1588053061" selects the second manager. The name pattern puts
        // the parameter in each test's name.
        return Arrays.asList(new Object[] {"1588053061"}, new Object[] {"1588051911"});
    }

    /**
     * The two managers name their static accessors differently (setLoadedPlaylist against
     * setCurrentPlaylist, for example), so the helpers below branch on this flag.
     */
    private final boolean first;
    private final String prefix;
    private final Class<? extends android.app.Service> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String manager) {
        first = manager.equals("1588053061");
        prefix = first ? "com.ixbetec.pd.Audioplayer_1588053061_d74b02d8de.PlaylistManager."
                : "com.ixbetec.pd.Audioplayer_1588051911_1362c0a24c.PlaylistManager.";
        this.manager = first ? Audioplayer_1588053061_d74b02d8de_PlaylistManager.class
                : Audioplayer_1588051911_1362c0a24c_PlaylistManager.class;
    }

    @Before
    public void setUp() {
        // Each test starts from a fresh sample playlist held statically by the manager; the tests
        // that need none set it to null afterwards.
        setPlaylist(sample());
        // Broadcasts are delivered on the main looper, so they land in this list only once
        // host.run idles it.
        broadcasts = Host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * Every field is set to a value other than its default, so a save and load round trip checks
     * each one.
     */
    private static Playlist sample() {
        Playlist playlist = new Playlist("list-1", "My list");
        playlist.description = "Two tracks";
        playlist.category = "Samples";
        playlist.creator = "Me";
        playlist.settings = "loud";
        playlist.shuffleMode = 1;
        playlist.repeatMode = 2;
        playlist.trackIndex = 1;
        playlist.trackPosition = 1500;
        playlist.tracks.add(new AudioItem("http://localhost/1.mp3", "One", "The first", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("http://localhost/2.mp3", "Two", "The second", "audio/mpeg"));
        return playlist;
    }

    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.category, p.creator,
                p.settings, "" + p.shuffleMode, "" + p.repeatMode, "" + p.trackIndex, "" + p.trackPosition));
        for (AudioItem track : p.tracks) {
            text.append(String.join("|", "", track.file, track.title, track.description, track.type));
        }
        return text.toString();
    }

    private void send(String action, String filename) {
        // The explicit component lets Robolectric record the start, and Host.run resolves the
        // service class from it.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        if (action.equals("EXPAND")) {
            // The four array ids tell EXPAND where to read its tracks. SAVE_AFTER_EXPANDING is
            // true only when a filename is given.
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
        }
        // FILENAME is added even when it is null.
        send(intent.putExtra(EXTRA + "FILENAME", filename));
    }

    private void send(Intent intent) {
        // Under Robolectric this only records the start; host.run creates the service and runs the
        // intent through to its broadcasts.
        app.startService(intent);
        host.run();
    }

    /** The extra of each broadcast of this kind, in order. */
    private List<String> all(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private String received(String broadcast, String extra) {
        List<String> values = all(broadcast, extra);
        // Gives the extra of the latest broadcast of that kind, or null if none arrived.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /**
     * Uses each manager's own factory, unlike send, which builds its intents by hand.
     */
    private Intent loadIntent(String filename) {
        return first ? Audioplayer_1588053061_d74b02d8de_PlaylistManager.createLoadIntent(app, filename)
                : Audioplayer_1588051911_1362c0a24c_PlaylistManager.createLoadIntent(app, filename);
    }

    private void setPlaylist(Playlist playlist) {
        if (first) {
            Audioplayer_1588053061_d74b02d8de_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audioplayer_1588051911_1362c0a24c_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist playlist() {
        return first ? Audioplayer_1588053061_d74b02d8de_PlaylistManager.getLoadedPlaylist()
                : Audioplayer_1588051911_1362c0a24c_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        return first ? Audioplayer_1588053061_d74b02d8de_PlaylistManager.readStatus(app)
                : Audioplayer_1588051911_1362c0a24c_PlaylistManager.readStatus(app);
    }

    @Test
    public void savesThePlaylistSoThatItLoadsBackTheSame() {
        send("SAVE", "list.json");
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("list.json", received("PLAYLIST_SAVED", "FILENAME"));

        setPlaylist(null);
        send(loadIntent("list.json"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("list-1", received("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals(describe(sample()), describe(playlist()));
        // Loading hands the very same playlist object to AudioService.
        assertSame(playlist(), AudioService.getPlaylist());
    }

    @Test
    public void aStaleMissingOrUnnamedFileLoadsNothing() throws InterruptedException {
        send("SAVE", "list.json");
        // The wait makes the saved file about 100 ms old, so the 50 ms maximum age below reports
        // it as STALE.
        Thread.sleep(100);
        send(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 50L));
        assertEquals("STALE", received("PLAYLIST_NOT_LOADED", "STATUS"));

        send(loadIntent("missing.json"));
        assertEquals("NOT_FOUND", received("PLAYLIST_NOT_LOADED", "STATUS"));

        // An empty filename is reported as an ERROR broadcast with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        send(loadIntent(""));
        assertEquals("ERROR_LOADING", received("ERROR", "STATUS"));
    }

    @Test
    public void expandsThePlaylistFromTheTrackArraysAndSavesIt() {
        Playlist source = sample();
        // With its tracks cleared, any track the expanded playlist holds must come from the
        // resource arrays.
        source.tracks.clear();
        setPlaylist(source);
        // A filename sets SAVE_AFTER_EXPANDING, so this run both expands and saves, giving a
        // PLAYLIST_SAVED broadcast as well.
        send("EXPAND", "expanded.json");

        assertEquals("list-1", received("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        assertEquals("expanded.json", received("PLAYLIST_SAVED", "FILENAME"));
        Playlist expanded = playlist();
        assertSame(expanded, AudioService.getPlaylist());
        List<String> titles = new ArrayList<>();
        for (AudioItem track : expanded.tracks) {
            titles.add(track.title);
        }
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)), titles);
        assertEquals("My list", expanded.title);
        // The fields checked as kept from the source differ: repeat mode and position for the
        // first manager, creator and settings for the second.
        if (first) {
            assertEquals(2, expanded.repeatMode);
            assertEquals(1500, expanded.trackPosition);
        } else {
            assertEquals("Me", expanded.creator);
            assertEquals("loud", expanded.settings);
        }
    }

    @Test
    public void withNoPlaylistNothingExpandsOrSaves() {
        setPlaylist(null);
        send("EXPAND", null);
        assertEquals("ERROR_EXPANDING", received("ERROR", "STATUS"));

        send("SAVE", "list.json");
        assertEquals("ERROR_SAVING", received("ERROR", "STATUS"));
        // The failed save leaves no file behind.
        assertFalse(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void afterACancelLoadingAndExpandingReportCancelled() {
        send("SAVE", "list.json");
        send("CANCEL", null);

        send(loadIntent("list.json"));
        send("EXPAND", null);
        // No ERROR broadcast comes before these in this test, so index 0 belongs to the load and
        // index 1 to the expansion.
        assertEquals("CANCELLED_LOADING", all("ERROR", "STATUS").get(0));
        assertEquals("CANCELLED_EXPANDING", all("ERROR", "STATUS").get(1));
    }

    @Test
    public void theStatusReadersReadTheStatusTheServiceSaved() {
        // an expansion whose track arrays are missing stops while EXPANDING
        Intent broken = new Intent(prefix + "action.EXPAND");
        if (first) {
            // host.service creates the service without starting it. onHandleIntent is then called
            // on the test thread, so the exception from the missing resources reaches assertThrows
            // instead of the service's worker thread.
            Audioplayer_1588053061_d74b02d8de_PlaylistManager service = host.service(Audioplayer_1588053061_d74b02d8de_PlaylistManager.class);
            assertThrows(Resources.NotFoundException.class, () -> service.onHandleIntent(broken));
            // After the throw the saved status is still EXPANDING, and the first manager's loading
            // and saving readers both count that status as true.
            assertTrue(Audioplayer_1588053061_d74b02d8de_PlaylistManager.isExpanding(app));
            assertTrue(Audioplayer_1588053061_d74b02d8de_PlaylistManager.isLoading(app));
            assertTrue(Audioplayer_1588053061_d74b02d8de_PlaylistManager.isSaving(app));
        } else {
            Audioplayer_1588051911_1362c0a24c_PlaylistManager service = host.service(Audioplayer_1588051911_1362c0a24c_PlaylistManager.class);
            assertThrows(Resources.NotFoundException.class, () -> service.onHandleIntent(broken));
            assertTrue(Audioplayer_1588051911_1362c0a24c_PlaylistManager.isExpanding(app));
            assertTrue(Audioplayer_1588051911_1362c0a24c_PlaylistManager.isLoadingOrExpanding(app));
            assertTrue(Audioplayer_1588051911_1362c0a24c_PlaylistManager.isSavingOrExpanding(app));
        }
        assertEquals(PlaylistStatus.EXPANDING, status());

        // No SAVE runs in this test, so the load finds no file; it replaces EXPANDING with
        // NOT_FOUND, and the loading reader turns false.
        send(loadIntent("list.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertFalse(first ? Audioplayer_1588053061_d74b02d8de_PlaylistManager.isLoading(app)
                : Audioplayer_1588051911_1362c0a24c_PlaylistManager.isLoadingOrExpanding(app));
    }
}
