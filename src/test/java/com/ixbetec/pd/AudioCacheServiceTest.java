/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves the four paths
 * set up in setUp. The service is bound by calling onBind directly, and every local broadcast it
 * sends under the listened actions is collected in broadcasts. Each helper starts some work and
 * then calls host.run() before any assertion reads the results. The tests cover the status
 * sequence and notification of a download, a rejected HTML answer, missing storage, cancelling and
 * deleting. They also cover saving, loading and switching cache files, merging an old file, a
 * download finishing after a switch, eviction past capacity and the map queries.
 */
package com.ixbetec.pd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.ixbetec.pd.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixbetec.pd.extra.";
    private static final byte[] FIRST = "ID3 the first track".getBytes();
    private static final byte[] SECOND = "ID3 the second track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private HttpServer server;
    private String first;
    private String second;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Storage starts mounted; aDownloadFailsOnAnHtmlAnswerOrWithoutStorage unmounts it to test
        // that case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Map<String, byte[]> files = new HashMap<>();
        files.put("/first.mp3", FIRST);
        files.put("/second.mp3", SECOND);
        files.put("/slow.mp3", FIRST);
        files.put("/page.html", "<html></html>".getBytes());
        // Port 0 lets the server pick a free port; url reads the port it actually got.
        server = Host.serve(0, files);
        first = url("/first.mp3");
        second = url("/second.mp3");
        // The cast is unchecked because onBind returns a plain IBinder, which is why the warning
        // is suppressed.
        cache = ((LocalBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(null)).getService();
        // Only these actions are recorded; the FileDownloader's own broadcasts are not in this
        // list.
        broadcasts = Host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri) {
        // The action is AudioCacheService's prefix plus the given name, for example
        // "com.ixbetec.pd.AudioCache.action.DELETE".
        app.startService(new Intent("com.ixbetec.pd.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        host.run();
    }

    private void download(String uri) {
        cache.downloadWithoutOverwrite(uri);
        host.run();
    }

    /** The given extra of the last broadcast of this kind, null if there was none. */
    private String last(String broadcast, String extra) {
        // Later matches overwrite earlier ones, so the last broadcast of the kind wins.
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + broadcast)) {
                value = intent.getStringExtra(EXTRA + extra);
            }
        }
        return value;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Status changes for other URIs are left out, so the list is one URI's sequence in the
            // order it was sent.
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsAFileIntoTheCacheOnce() throws Exception {
        // the notification is read as each progress broadcast arrives: the service has answered it by then
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.ixbetec.pd.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download starts, so that every PROGRESS broadcast
        // is seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, progress);
        send("DOWNLOAD", first);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(first));
        String path = cache.getItemPath(first);
        assertArrayEquals(FIRST, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("DOWNLOADED", "TO_PATH"));
        Notification notification = shown.get(shown.size() - 1);
        assertEquals(app.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
        // The last notification's progress equals the whole file, here the byte length of FIRST.
        assertEquals(FIRST.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        // The call returns true for a URI already cached, and the broadcast is ALREADY_IN_CACHE,
        // not DOWNLOADED.
        assertTrue(cache.downloadWithoutOverwrite(first));
        host.run();
        assertEquals(path, last("ALREADY_IN_CACHE", "TO_PATH"));
        // a file already in the cache downloads nothing: the service stays out of the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadFailsOnAnHtmlAnswerOrWithoutStorage() {
        String page = url("/page.html");
        download(page);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getItemPath(page)).exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Without storage, download returns false before adding any item to the map.
        assertFalse(cache.download(second, false, false, null));
        assertFalse(cache.hasItem(second));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsADownloadInProgress() {
        String slow = url("/slow.mp3");
        cache.downloadWithoutOverwrite(slow);
        // The cancel is sent before host.run, so it is queued behind the download it stops.
        cache.cancelDownload(slow);
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getItemPath(slow)).exists());
    }

    @Test
    public void deletesACachedFile() {
        download(first);
        String path = cache.getItemPath(first);
        send("DELETE", first);

        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED", "TO_PATH"));
        assertFalse(cache.isCached(first));
    }

    @Test
    public void savesLoadsAndSwitchesTheCacheMap() throws Exception {
        cache.setCurrentFile("first-cache");
        download(first);
        // the cache is saved once its last download is done
        assertEquals("first-cache", last("SAVED", "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "first-cache").isCached(first));
        broadcasts.clear();
        app.startService(new Intent("com.ixbetec.pd.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        // With ONLY_IF_CHANGED and nothing changed since the last save, no SAVED broadcast is
        // sent.
        assertNull(last("SAVED", "FILENAME"));

        AudioCacheMap before = AudioCacheService.getCache("first-cache");
        send("LOAD_CACHE", null);
        assertEquals("first-cache", last("LOADED", "FILENAME"));
        // Loading replaces the map held for the file with a new instance read from disk.
        assertNotSame(before, AudioCacheService.getCache("first-cache"));

        cache.setCurrentFile("second-cache");
        host.run();
        // Switching to another file saves the one being left, and the new map starts without its
        // items.
        assertEquals("first-cache", last("SAVED", "FILENAME"));
        assertFalse(cache.hasItem(first));
        cache.setCurrentFile("first-cache");
        assertTrue(cache.isCached(first));
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() {
        cache.setCurrentFile("old-cache");
        download(first);
        cache.setCurrentFile("current-cache");
        download(second);
        // The old file is loaded, its items are added to the current map, and then the file is
        // deleted.
        cache.mergeAndDelete("old-cache");
        host.run();

        assertEquals("old-cache", last("LOADED", "FILENAME"));
        assertTrue(cache.isCached(first));
        assertTrue(cache.isCached(second));
        assertFalse(app.getFileStreamPath("old-cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileReachesItsMap() throws Exception {
        cache.setCurrentFile("old-cache");
        host.run();
        cache.downloadWithoutOverwrite(first);
        // The download started under old-cache finishes after the switch, yet its item lands in
        // old-cache's map on disk.
        cache.setCurrentFile("new-cache");
        host.run();

        assertEquals(first, last("DOWNLOADED", "FROM_URI"));
        assertFalse(cache.hasItem(first));
        assertTrue(AudioCacheMap.read(app, "old-cache").isCached(first));
    }

    @Test
    public void pastItsCapacityTheOldestCachedFileIsDeleted() {
        // A map with capacity 1 holds one cached file, so the second download evicts the first.
        AudioCacheService.putCache("small-cache", new AudioCacheMap(1, null));
        cache.setCurrentFile("small-cache");
        download(first);
        String firstPath = cache.getItemPath(first);
        download(second);

        assertFalse(new File(firstPath).exists());
        assertEquals(first, last("DELETED", "FROM_URI"));
        assertTrue(cache.isCached(second));
    }

    @Test
    public void answersFromTheMap() {
        download(first);

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(first).status);
        assertTrue(cache.hasItem(first));
        assertTrue(cache.isCached(first));
        assertEquals(cache.getCacheDirectory(), new File(cache.getItemPath(first)).getParent());
        assertEquals(cache.getItemPath(first), cache.getCachedPath(first));
        assertFalse(cache.hasItem(second));
        // getCachedPath answers "" for a URI that is not in the map.
        assertEquals("", cache.getCachedPath(second));
    }
}
