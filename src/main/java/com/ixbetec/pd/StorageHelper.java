/*
 * True only while external storage is mounted with read and write access.
 */
package com.ixbetec.pd;

import android.os.Environment;

final class StorageHelper {
    private StorageHelper() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
