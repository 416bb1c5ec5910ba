/*
 * Operations on the audio cache, keyed by source URI. Clients can ask whether an entry is tracked
 * or cached, start or request downloads, change an entry's status, priority and retention, delete
 * it, and look up its file path and name. StatusListener receives each status change.
 */
package com.selberia.radiokediri;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getCacheDirectory();

    boolean isCached(String key);

    boolean isTracked(String key);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemPriority(String key, int priority);

    void setItemStatusPriority(String key, int priority, CacheItem.Status status);

    void setItemRetained(String key, boolean retain);

    boolean requestDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getItem(String key);

    String getFilePath(String key);

    String getFileName(String key);
}
