/*
 * Base for background lookups of track information. A subclass's doInBackground fills html or
 * errorMessage and returns metadata. onPostExecute then passes the outcome to the listener on the
 * main thread.
 */
package com.selberia.radiokediri;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the information about a track in the background and hands it to a listener. A
 * cancelled task hands over nothing.
 *
 * @param <P> What the task reads the information from.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StationMetadata> {
    private final UrlRequestListener listener;

    /**
     * The page the information was read from, or null.
     */
    protected String html;

    /**
     * Why the information could not be fetched, or null.
     */
    protected String errorMessage;

    protected TrackInfoTask(UrlRequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StationMetadata metadata) {
        // An error wins even when metadata came back, and each finished task calls only one of the
        // two callbacks.
        if (errorMessage != null) {
            listener.onError(errorMessage);
        } else {
            listener.onSuccess(html, metadata);
        }
    }

    /**
     * Reads the title tag from a retriever whose data source is set, and lets it go.
     */
    static StationMetadata readTitle(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // A stream with no title tag gives the shared empty metadata, not null.
            return title != null ? new StationMetadata(title) : StationMetadata.empty();
        } finally {
            try {
                // Release runs in finally, so the retriever is freed even when extracting throws.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }
}
