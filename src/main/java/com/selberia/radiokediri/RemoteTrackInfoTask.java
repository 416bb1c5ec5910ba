/*
 * Opens a remote URI with MediaMetadataRetriever in the background and hands the retriever to the
 * shared readTitle step.
 */
package com.selberia.radiokediri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a remote audio file.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(UrlRequestListener listener) {
        super(listener);
    }

    @Override
    protected StationMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Opened with an empty header map; any RuntimeException while opening the source gives
            // empty metadata instead of a result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            return StationMetadata.empty();
        }
        return readTitle(retriever);
    }
}
