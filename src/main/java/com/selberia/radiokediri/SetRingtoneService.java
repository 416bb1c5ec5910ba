/*
 * Runs on the IntentService worker thread. It picks the public folder for the requested sound
 * type, copies the track there from a URL or from the app's assets, and registers the copy in
 * MediaStore with flags for that type. It then makes the new entry the system default. One local
 * broadcast reports the outcome: RINGTONE_SET if every step succeeded, ERROR if any step threw.
 */
package com.selberia.radiokediri;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the system sound folder of its type and sets it as the default ringtone,
 * notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.selberia.radiokediri.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try {
            // Any type other than ringtone or notification, alarm included, goes to the alarms
            // folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, AudioItem.fileNameOf(item.uri));
            // An item whose uri is a URL is fetched over the network; otherwise it is read from
            // the app's assets, under folder when one is given.
            InputStream in = item.isUrl() ? new URL(item.uri).openStream()
                    : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            // An existing file with the same name is overwritten.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The three flags follow the requested type, so the copy is listed as that kind of
            // sound.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a missing item, skips the remaining steps and reports ERROR
            // instead of RINGTONE_SET.
            result = PREFIX + "ERROR";
        }
        // The result broadcast carries no extras, so receivers learn only whether it succeeded or
        // failed.
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
