/*
 * Stand-in for the support library's LocalBroadcastManager under its obfuscated name "c"
 * (com.android.support is not served): its broadcasts reach the receivers registered with
 * LocalBroadcastManager.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class c {
    private final LocalBroadcastManager manager;

    private c(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static c a(Context context) {
        return new c(LocalBroadcastManager.getInstance(context));
    }

    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
