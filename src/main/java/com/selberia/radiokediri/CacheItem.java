/*
 * Describes a single cache entry: its status, file name, path, priority and whether the file is
 * kept.
 */
package com.selberia.radiokediri;

/**
 * One entry of the audio cache: a downloaded or downloading file and its state.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Returned by every empty() call; its fields are public and mutable, so a change made through
     * one caller is seen by all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public String fileName = "";
    public String path = "";
    public int priority;
    /**
     * TRUE while the downloaded file is kept in the cache.
     */
    public boolean retained;

    /**
     * @return The shared item that stands for no entry.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
