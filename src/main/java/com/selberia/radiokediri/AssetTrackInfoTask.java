/*
 * Reads a title from a packaged audio asset in the background. The retriever is pointed at the
 * asset's slice of its containing file, and TrackInfoTask's readTitle takes it from there.
 */
package com.selberia.radiokediri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title tag of an audio file in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(UrlRequestListener listener) {
        super(listener);
    }

    @Override
    protected StationMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            return StationMetadata.empty();
        }
        return readTitle(retriever);
    }
}
