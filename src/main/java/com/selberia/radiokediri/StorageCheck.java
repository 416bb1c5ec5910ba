/*
 * Reports whether external storage is mounted read-write; a read-only or missing volume gives
 * false.
 */
package com.selberia.radiokediri;

import android.os.Environment;

/**
 * Checks the external storage that the audio cache lives on.
 */
public final class StorageCheck {
    private StorageCheck() {
    }

    /**
     * @return TRUE while external storage is mounted writable.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
