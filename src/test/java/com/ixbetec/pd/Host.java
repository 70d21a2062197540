package com.ixbetec.pd;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part, as Android would: starts the services that the app starts, one instance a
 * service class, and runs their work and the main thread's until nothing is left.
 */
final class Host {
    /**
     * One instance per service class, kept across run calls so that state survives as it would in
     * a live process.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // an AsyncTask works in the caller's thread and posts its result to the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void run() {
        // Repeats until a whole pass finds no started intent and an idle main looper. Each step
        // can start services or post work for another.
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            // Robolectric records startService calls without running them; this replays them.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                busy = true;
                start(intent);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // An IntentService works on its own looper, read from its private field.
                    // Idling it runs the queued onHandleIntent calls in this thread.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // create() runs onCreate once, on the first request for the class.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private void start(Intent intent) {
        try {
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // A started intent naming no loadable class fails the test.
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread's work until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give five seconds. When time runs out it returns quietly, and the
        // caller's assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The local broadcasts of these actions, as they arrive. */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Receivers run on the main looper, so the list fills as it is idled.
                        received.add(intent);
                    }
                }, filter);
        return received;
    }

    /** Serves each path's bytes, as audio/mpeg, or text/html for a path ending in .html; a path holding "slow" answers after half a second. */
    static HttpServer serve(int port, Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            try {
                // Any path containing "slow", anywhere in it, is delayed.
                if (path.contains("slow")) {
                    Thread.sleep(500);
                }
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of -1 sends no body, for the 404; otherwise the exact length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}
