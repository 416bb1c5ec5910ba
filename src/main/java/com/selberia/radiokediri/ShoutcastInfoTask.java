/*
 * Asks the Shoutcast server behind a stream URL for its /7.html status page on a background thread
 * and turns the page into StationMetadata. Only the host and port of the stream are kept, and the
 * request always goes over plain HTTP. A failure leaves its text in errorMessage, which
 * TrackInfoTask checks once the task ends.
 */
package com.selberia.radiokediri;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status line of the Shoutcast server that serves a stream.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(UrlRequestListener listener) {
        super(listener);
    }

    @Override
    protected StationMetadata doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            URL url = new URL("http", stream.getHost(), stream.getPort() != -1 ? stream.getPort() : 80, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast servers answer /7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int n;
                // The size check runs before each read of up to 1024 bytes, so the body stops
                // growing after 8192 bytes but can end at up to 9215.
                while (body.size() < 8192 && (n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            StationMetadata metadata = StationMetadata.parse(body.toString("ISO-8859-1"));
            // A page that parses to null returns the empty metadata without setting errorMessage,
            // so the listener gets onSuccess with html still null.
            if (metadata != null) {
                html = body.toString("ISO-8859-1");
                return metadata;
            }
        } catch (IOException | RuntimeException e) {
            // an unreachable station is reported as an error
            errorMessage = e.toString();
        }
        return StationMetadata.empty();
    }
}
