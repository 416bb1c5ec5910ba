/*
 * Loads a saved cache index on a background worker. The FILENAME extra names both the file in the
 * app's private files and the key the map is registered under, and the map is built at the
 * service's default capacity. The outcome is echoed back as a broadcast.
 */
package com.selberia.radiokediri;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files and registers it with
 * {@link AudioCacheService#registerCache}, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename),
                    AudioCacheService.getDefaultCapacity()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        FileDownloader.broadcastEcho(this, intent, "com.selberia.radiokediri.AudioCacheLoader.broadcast." + result);
    }
}
