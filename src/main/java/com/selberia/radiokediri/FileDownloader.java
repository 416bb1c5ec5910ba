/*
 * Downloads run one at a time on the IntentService worker thread, while CANCEL requests are caught
 * in onStartCommand on the main thread and only raise a volatile flag. The download loop checks
 * that flag between reads, so the two threads share runningUri, runningTimestamp and cancelled.
 * Data is written to a .part file that is renamed onto the target only when complete. Every
 * outcome, from DOWNLOADING through PROGRESS to DOWNLOADED, CANCELLED or ERROR, goes out as a
 * local broadcast that copies the request's extras.
 */
package com.selberia.radiokediri;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads files over HTTP, one after the other, and reports each download through local
 * broadcasts that echo the request's extras. A CANCEL request stops a running download of its
 * URI as soon as it arrives.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.selberia.radiokediri.extra.";
    private static final String BROADCAST_PREFIX = "com.selberia.radiokediri.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.selberia.radiokediri.FileDownloader.action.CANCEL";

    /**
     * The URI and start time of the running download, and whether it was cancelled.
     */
    private volatile String runningUri;
    private volatile long runningTimestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, while the worker is busy with the download. The
        // queued CANCEL does nothing when its turn comes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", Long.MAX_VALUE);
            // A cancel matches only the running URI, and only a download requested no later than
            // the cancel: with running timestamp 100 and cancel timestamp 90 it is ignored, and a
            // cancel without TIMESTAMP defaults to Long.MAX_VALUE and stops any running download
            // of the URI.
            if (uri != null && uri.equals(runningUri) && runningTimestamp <= timestamp) {
                cancelled = true;
            }
        }
        // The CANCEL is still passed on, so it is queued like any other start request and dropped
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // The URI is published last, so once onStartCommand can match it, the flag is already
        // cleared and the timestamp already belongs to this request.
        cancelled = false;
        runningTimestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        runningUri = fromUri;
        File target = new File(toPath);
        // Writing to the .part file first means the target path holds only complete downloads.
        File part = new File(toPath + ".part");
        try {
            // An existing target counts as downloaded unless OVERWRITE is set, and no connection
            // is opened.
            if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                broadcast(intent, "DOWNLOADED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // String.valueOf turns a missing content type into the text "null", so the prefix
                // checks below never receive null.
                String type = String.valueOf(connection.getContentType());
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                for (int i = 0; unacceptable != null && i < unacceptable.size(); i++) {
                    if (type.startsWith(unacceptable.get(i))) {
                        throw new IOException(fromUri + ": unacceptable type " + type);
                    }
                }
                // This is -1 when the server sends no length; done then never equals total, and
                // only the time test sends progress.
                long total = connection.getContentLength();
                long done = 0;
                long lastProgress = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    // The flag is tested before each read, so a cancel takes effect once the read
                    // in progress returns.
                    while (!cancelled && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // At most four progress reports a second.
                        if (System.currentTimeMillis() - lastProgress >= 250 || done == total) {
                            lastProgress = System.currentTimeMillis();
                            broadcast(new Intent(intent).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // This runs after the streams are closed, so the .part file can be deleted; a failed
            // rename is reported as an error.
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException(toPath + ": not written");
            }
        } catch (IOException e) {
            // Any I/O failure, including a bad status or a rejected type, removes the partial file
            // and passes the exception's message as ERROR_MESSAGE.
            part.delete();
            broadcast(new Intent(intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            // Cleared on every path, so a late CANCEL for this URI matches nothing.
            runningUri = null;
        }
    }

    private void broadcast(Intent request, String name) {
        broadcastEcho(this, request, BROADCAST_PREFIX + name);
    }

    /**
     * Sends a local broadcast that echoes the extras of a service's request.
     */
    static void broadcastEcho(Context context, Intent request, String action) {
        // The copy keeps every request extra for the receiver; clearing the component lets the
        // broadcast match receivers by action and the default category instead of naming the
        // service class.
        Intent intent = new Intent(request);
        intent.setComponent(null);
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
