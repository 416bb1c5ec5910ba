/*
 * Saves a registered cache index on a background worker, running in the foreground while it does.
 * The FILENAME extra is both the key passed to AudioCacheService.getCache and the file name under
 * the app's private files. AudioCacheUpdater reuses startInForeground.
 */
package com.selberia.radiokediri;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the registered cache named by FILENAME to that file in the app's files, then
 * broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    /**
     * Puts a cache service that was started in the foreground there, as it must be.
     */
    static void startInForeground(Service service) {
        // The notification is built on the audio_cache channel with a download-done icon and the
        // cache manager's title. Both services post it under the same fixed id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                // An unknown name is turned into an IOException so it takes the same ERROR path as
                // a failed write.
                throw new IOException("no cache " + filename);
            }
            map.writeTo(getFileStreamPath(filename));
        } catch (IOException e) {
            result = "ERROR";
        }
        FileDownloader.broadcastEcho(this, intent, "com.selberia.radiokediri.AudioCacheSaver.broadcast." + result);
    }
}
