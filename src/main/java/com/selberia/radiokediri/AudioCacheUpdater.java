/*
 * Marks a finished download in a named cache index on a background worker, running in the
 * foreground as AudioCacheSaver does. Any action other than SET_DOWNLOADED is ignored without a
 * broadcast.
 */
package com.selberia.radiokediri;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one: the registered map named
 * by AUDIO_CACHE_FILENAME, else its file, gets KEY marked downloaded at PATH and is saved. It then
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.selberia.radiokediri.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.selberia.radiokediri.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A cache not registered in memory is read from its file, or started empty at the
                // default capacity when no file exists yet. A file that can't be parsed ends in
                // ERROR.
                map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity())
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // The path is set first so the entry exists and its file name is derived before it is
            // marked as kept and DOWNLOADED. setStatus then tells any listener, and only a
            // registered map can have one.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map came from the registry, so the saved index
            // matches memory.
            map.writeTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        FileDownloader.broadcastEcho(this, intent, "com.selberia.radiokediri.AudioCacheUpdater.broadcast." + result);
    }
}
