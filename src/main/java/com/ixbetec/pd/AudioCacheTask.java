package com.ixbetec.pd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker service of the audio cache. It answers each request with local broadcasts named after
 * it, "com.ixbetec.pd.NAME.broadcast.RESULT", carrying the request's extras; once the service is
 * stopped, the request at work ends CANCELLED.
 */
abstract class AudioCacheTask extends IntentService {
    volatile boolean cancelled;
    private final String name;

    AudioCacheTask(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** A task started with ContextCompat.startForegroundService must run in the foreground. */
    void startForeground() {
        startForeground(R.id.audio_cache_task_notification, new NotificationCompat.Builder(this,
                "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    void broadcast(String result, Intent request) {
        Intent i = new Intent("com.ixbetec.pd." + name + ".broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    void finish(String result, Intent request) {
        broadcast(cancelled ? "CANCELLED" : result, request);
    }
}
