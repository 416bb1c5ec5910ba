/*
 * Holds one static switch for automatic downloads, which is always off.
 */
package com.selberia.radiokediri;

/**
 * Tells whether queued tracks are downloaded without being asked for.
 */
public final class AutoDownload {
    private AutoDownload() {
    }

    /**
     * @return FALSE: this app offers no automatic downloads, as its stations are live streams.
     */
    public static boolean isEnabled() {
        return false;
    }
}
