/*
 * Receives the outcome of a TrackInfoTask: one of its two methods is called when the task
 * finishes.
 */
package com.selberia.radiokediri;

/**
 * Receives the result of a track information request.
 */
public interface UrlRequestListener {
    /**
     * @param html     The page the information was read from, or null if there was none.
     * @param metadata The information, or {@link StationMetadata#empty()}.
     */
    void onSuccess(String html, StationMetadata metadata);

    void onError(String errorMessage);
}
