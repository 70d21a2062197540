/*
 * Downloads a URI to a path on the worker thread of an IntentService, one queued request at a
 * time. A CANCEL request is noted in cancelledUris by onStartCommand, which runs as the request
 * arrives, so a download already running sees the note at its next buffer. Each request broadcasts
 * DOWNLOADING, then PROGRESS per buffer, then DOWNLOADED, CANCELLED or ERROR. The byte counts and
 * the error message are added to the request intent, so every broadcast carries them.
 */
package com.ixbetec.pd;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one request at a time, telling each step by local broadcast. The
 * action CANCEL stops the download of its FROM_URI as soon as it arrives.
 */
public class FileDownloader extends AudioCacheTask {
    private static final String ACTION_CANCEL = "com.ixbetec.pd.FileDownloader.action.CANCEL";

    /**
     * This is a concurrent set because onStartCommand writes it on the main thread while the
     * download loop reads it on the worker thread.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The URI is noted before super queues the request; a null intent is passed on without
            // a note.
            cancelledUris.add(intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.ixbetec.pd.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the download it stopped, if any, came before it
            cancelledUris.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra("com.ixbetec.pd.extra.TO_PATH"));
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.ixbetec.pd.extra.ACCEPT_HEADER"));
            // A non-200 answer ends in the catch below: the file is deleted and ERROR carries, for
            // example, "uri: 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.ixbetec.pd.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            // This is -1 when the server gives no length.
            intent.putExtra("com.ixbetec.pd.extra.TOTAL_BYTES", connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                int n;
                // Both cancel signals are checked before each read; read returns -1 at the end,
                // and a short read only means a smaller PROGRESS step.
                while (!cancelled && !cancelledUris.contains(fromUri) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    progress += n;
                    intent.putExtra("com.ixbetec.pd.extra.PROGRESS_BYTES", progress);
                    broadcast("PROGRESS", intent);
                }
            }
            // remove is evaluated first, so the note is cleared even when the service itself is
            // being stopped.
            if (cancelledUris.remove(fromUri) || cancelled) {
                // The partial file is removed, so a cancelled download leaves nothing at TO_PATH.
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // This also runs for failures before the file was opened.
            file.delete();
            intent.putExtra("com.ixbetec.pd.extra.ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
