/*
 * Tracks downloaded audio files per source URI in an access-ordered map, so every lookup by key
 * also marks that entry as used. Entries are created on first write through getOrAdd, which trims
 * the map to capacity at once; copyFrom trims after a merge. The map is saved as a JSON array of
 * objects with key, status, fileName, path, priority and retained, and read back in the same
 * shape. The public methods are synchronized so several components can share one map.
 */
package com.selberia.radiokediri;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache, keyed by the URI they were downloaded from. Past its capacity
 * the least wanted entry that is not retained is dropped and its file deleted. It is kept in an
 * index file in the app's files, which {@link AudioCacheSaver} writes and
 * {@link AudioCacheLoader} reads.
 */
public class AudioCacheMap {

    /**
     * Told of the result of deleting a dropped entry's file.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String deletePath, boolean success);
    }

    /**
     * The map that stands for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Receives status changes made through setStatus. It is neither written to nor read from the
     * index file, so a loaded map has no listener until one is set.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * The most entries trimToCapacity lets stay. Retained entries and the entry just added can
     * keep the map above it.
     */
    private final int capacity;
    /**
     * In order of use, the least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by {@link #writeTo(File)}.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     * @throws IOException                   if the file can't be read.
     */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // The whole file is read into memory before parsing, because the JSON parser takes a
            // string.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // missing field throws JSONException. Both become an IOException below, so a
                // damaged file fails the whole load rather than giving a partial map.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.fileName = o.getString("fileName");
                item.path = o.getString("path");
                item.priority = o.getInt("priority");
                item.retained = o.getBoolean("retained");
                // Entries are put in file order, and writeTo writes them in use order. The least
                // recently used entry therefore stays first across a save and reload.
                map.items.put(o.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the entries to the file.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("fileName", item.fileName).put("path", item.path)
                        .put("priority", item.priority).put("retained", item.retained));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is opened only after every entry has been turned into JSON, so a failure above
        // leaves the old file untouched. Once opened, FileOutputStream truncates it.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Takes over the other map's entries, which replace entries under the same key.
     */
    public synchronized void copyFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem source = entry.getValue();
                // Each entry is copied field by field, so later changes to this map's items don't
                // reach the other map.
                CacheItem item = new CacheItem();
                item.status = source.status;
                item.fileName = source.fileName;
                item.path = source.path;
                item.priority = source.priority;
                item.retained = source.retained;
                items.put(entry.getKey(), item);
            }
        }
        // Passing null exempts no entry, so the merged map is trimmed like any other; retained
        // entries are still never dropped.
        trimToCapacity(null);
    }

    /**
     * @return The folder on external storage that the cached files are kept in.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "RadioKediri/cache").getPath();
    }

    /**
     * @return TRUE if the entry's file was downloaded and is kept.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An entry that is tracked but not retained, for example one still downloading, counts as
        // not cached.
        return item != null && item.retained;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * @return The path of the entry's file, or where a file of that name is kept in the cache.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key, or an entry whose stored path is empty, falls back to the path the key
        // would be downloaded to.
        return item != null && item.path.length() > 0 ? item.path : makeFilePath(key);
    }

    /**
     * @return The path in the cache folder for the file downloaded from the key.
     */
    public String makeFilePath(String key) {
        return new File(getDirectory(), fileNameFor(key)).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = getOrAdd(key);
        item.path = path;
        // The stored file name is the last part of the path, so a path ending in cache/a.mp3
        // stores a.mp3.
        item.fileName = new File(path).getName();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? item.fileName : fileNameFor(key);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = getOrAdd(key);
        // The listener is told only of real changes; setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setPriority(String key, int priority) {
        getOrAdd(key).priority = priority;
    }

    public synchronized void setStatusPriority(String key, int priority, CacheItem.Status status) {
        setPriority(key, priority);
        setStatus(key, status);
    }

    /**
     * Marks the entry's file as downloaded and kept, or as gone.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        // Only the retained flag changes here. The status is left to setStatus, as
        // AudioCacheUpdater does right after this call.
        getOrAdd(key).retained = downloaded;
    }

    /**
     * @return The entry, or {@link CacheItem#empty()}.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private static String fileNameFor(String key) {
        String name = AudioItem.fileNameOf(key);
        return name.length() > 0 ? name : Integer.toHexString(key.hashCode());
    }

    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new key is passed as the one to keep, so adding to a full map drops an older
            // entry rather than the new one.
            trimToCapacity(key);
        }
        return item;
    }

    /**
     * Drops the least wanted entries that are not retained until the map fits its capacity: the
     * lowest priority first, and of those the least recently used.
     */
    private void trimToCapacity(String keep) {
        while (items.size() > capacity) {
            String victim = null;
            int lowest = Integer.MAX_VALUE;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // Strict < keeps the first entry met at the lowest priority, and iteration runs
                // from least recently used, so ties go to the oldest. With capacity 2, A at
                // priority 1 and B at priority 0, adding C drops B.
                if (!entry.getValue().retained && !entry.getKey().equals(keep) && entry.getValue().priority < lowest) {
                    victim = entry.getKey();
                    lowest = entry.getValue().priority;
                }
            }
            if (victim == null) {
                // When every entry is retained or kept, nothing can be dropped, so the map stays
                // over capacity instead of looping forever.
                return;
            }
            CacheItem item = items.remove(victim);
            File file = new File(item.path);
            // The file is deleted only if the entry had a path and the file exists. The listener
            // hears only of these deletions, not of entries dropped without a file.
            if (item.path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(victim, item.path, success);
                }
            }
        }
    }
}
