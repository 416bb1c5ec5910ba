/*
 * Runs the audio cache service, the file downloader and the cache map under Robolectric, with
 * files served from a local HTTP server and a Host delivering started intents and broadcasts. Each
 * test drives the service with intents or direct calls. It then checks the entry status, the file
 * on disk, the download notification and the broadcast names the receiver collected. The slow
 * handler and two latches let one test cancel a download while bytes are still in flight.
 */
package com.selberia.radiokediri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: downloads, deletion, saving and loading, and the screen's binding.
 * The files are served by the test's own HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and broadcast names are formed by appending to this, such as PREFIX plus
     * action.DOWNLOAD.
     */
    private static final String PREFIX = "com.selberia.radiokediri.AudioCache.";
    /**
     * One hundred thousand zero bytes; its length is also the progress maximum that progressShown
     * looks for.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Opened by the slow handler once its first 1000 bytes are flushed; the second latch is
     * released by the cancel test after CANCEL is delivered.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serveFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back below to build base; a
        // backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // A length of 0 makes the JDK server send the body chunked, with no size announced.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>no audio</html>".getBytes("UTF-8"));
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, 1000);
            body.flush();
            firstChunkSent.countDown();
            try {
                // The handler waits up to 10 seconds for the cancel, then writes a second 1000
                // bytes so a reader blocked after the first chunk wakes up; a closed connection
                // ends in IOException.
                cancelled.await(10, TimeUnit.SECONDS);
                body.write(AUDIO, 1000, 1000);
                body.flush();
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the text after the last dot is kept, so an action ending in
                // broadcast.DOWNLOADED is recorded as DOWNLOADED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, Host.filter(PREFIX + "broadcast.DOWNLOADING", PREFIX + "broadcast.DOWNLOADED",
                PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.DELETED",
                PREFIX + "broadcast.SAVED", "com.selberia.radiokediri.FileDownloader.broadcast.CANCELLED"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Starts the cache service with the action and URI, then delivers everything that follows
     * until no intent is left.
     */
    private void send(String action, String uri) {
        host.start(new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.selberia.radiokediri.extra.FROM_URI", uri));
        host.run();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * @return The progress of the download notification, or -1 if it shows none.
     */
    private int progressShown() {
        Notification notification = notification();
        // No notification at all, or one whose maximum is not AUDIO.length, counts as showing no
        // progress.
        return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == AUDIO.length
                ? notification.extras.getInt(Notification.EXTRA_PROGRESS) : -1;
    }

    @Test
    public void downloadFetchesTheFileAndASecondOneFindsItCached() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        send("DOWNLOAD", base + "song.mp3");

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(base + "song.mp3").status);
        File file = new File(cache.getFilePath(base + "song.mp3"));
        // The file lands in the cache directory under the last path segment of the URI.
        assertEquals(new File(cache.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("[DOWNLOADING, DOWNLOADED]", broadcasts.toString());

        // A second download of a cached URI adds only ALREADY_IN_CACHE, with no new DOWNLOADING.
        send("DOWNLOAD", base + "song.mp3");
        assertEquals("[DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE]", broadcasts.toString());

        send("DELETE", base + "song.mp3");
        // DELETED can arrive after run returns, so the test polls for it.
        host.await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(base + "song.mp3"));
    }

    @Test
    public void deletionThatEndsAfterTheServiceIsGoneStillResetsTheEntry() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        send("DOWNLOAD", base + "song.mp3");
        // The map is kept before the service is destroyed, so it can still be checked afterwards.
        AudioCacheMap map = cache.currentMap;

        host.start(new Intent(PREFIX + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra("com.selberia.radiokediri.extra.FROM_URI", base + "song.mp3"));
        // The service is destroyed right after the DELETE command is handed over and before
        // anything else is delivered.
        cache.onDestroy();
        host.await(() -> broadcasts.contains("DELETED"));

        assertFalse(map.isCached(base + "song.mp3"));
    }

    @Test
    public void onlyAStartedDownloadShowsItsNotification() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        send("DOWNLOAD", base + "song.mp3");
        send("DOWNLOAD", base + "song.mp3");
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertNull(notification());

        // A cached entry whose file is gone is downloaded again.
        assertTrue(new File(cache.getFilePath(base + "song.mp3")).delete());
        // start without run: the notification must already be up once the cache service accepts
        // the download, before the intents it started are delivered.
        host.start(new Intent(PREFIX + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.selberia.radiokediri.extra.FROM_URI", base + "song.mp3"));
        assertNotNull(notification());
        host.run();
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
        assertNull(notification());
    }

    @Test
    public void htmlAnswerEndsInError() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // page.mp3 answers with text/html instead of audio, and the test expects an ERROR entry
        // with no file left.
        send("DOWNLOAD", base + "page.mp3");

        assertEquals(CacheItem.Status.ERROR, cache.getItem(base + "page.mp3").status);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(cache.getFilePath(base + "page.mp3")).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The intent is started but not run, so the FileDownloader intent it leads to can be taken
        // from the queue and handled by hand.
        host.start(new Intent(PREFIX + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.selberia.radiokediri.extra.FROM_URI", base + "slow.mp3"));
        final Intent download = shadowOf(host.app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onHandleIntent blocks while the slow server waits, so it runs on its own thread and the
        // test thread stays free to send the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // Progress 1000 means the first chunk has reached the downloader and been reported; the
        // text shows the file name.
        host.await(() -> progressShown() == 1000);
        assertEquals("slow.mp3", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The cancel goes straight to onStartCommand of the same downloader, with start id 2,
        // while its worker is still inside onHandleIntent.
        downloader.onStartCommand(new Intent("com.selberia.radiokediri.FileDownloader.action.CANCEL")
                .putExtra("com.selberia.radiokediri.extra.FROM_URI", base + "slow.mp3")
                .putExtra("com.selberia.radiokediri.extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Only now does the server send more data, so the worker's read returns and it can act on
        // the cancel.
        cancelled.countDown();
        worker.join(10000);
        host.run();

        assertTrue(broadcasts.contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(base + "slow.mp3").status);
        assertFalse(new File(cache.getFilePath(base + "slow.mp3")).exists());
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        send("DOWNLOAD", base + "song.mp3");
        host.start(new Intent(PREFIX + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.selberia.radiokediri.extra.FILENAME", "test_cache.dat"));
        host.run();
        assertTrue(broadcasts.contains("SAVED"));

        // A new Host clears the static cache map and the broadcast manager, so the second service
        // starts with nothing in memory.
        Host next = new Host();
        AudioCacheService loaded = next.service(AudioCacheService.class);
        // currentKey is set by hand so LOAD_CACHE reads the file that SAVE_CACHE wrote.
        loaded.currentKey = "test_cache.dat";
        next.start(new Intent(PREFIX + "action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        next.run();

        assertTrue(loaded.isCached(base + "song.mp3"));
        assertEquals(cache.getFilePath(base + "song.mp3"), loaded.getFilePath(base + "song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem(base + "song.mp3").status);
    }

    @Test
    public void screenSwitchesToItsCacheMergesTheOldOneAndSyncsIt() throws Exception {
        // An old cache file under the screen's former name, with a downloaded entry that has a
        // path.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath(base + "old.mp3", "/sdcard/old.mp3");
        old.setDownloaded(base + "old.mp3", true);
        // The station entry is marked DOWNLOADED with no file path, which the sync is expected to
        // undo.
        old.setStatus("http://localhost:18001/", CacheItem.Status.DOWNLOADED);
        old.writeTo(host.app.getFileStreamPath("Radio168303_cache.dat"));

        host.launch(new Intent());
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Launching the screen is expected to merge the old file into the current cache and then
        // delete it.
        host.await(() -> !host.app.getFileStreamPath("Radio168303_cache.dat").exists());

        assertEquals("audio_cache.dat", cache.currentKey);
        // The screen's cache sync finds no file for the station's entry and resets it.
        host.await(() -> cache.getItem("http://localhost:18001/").status == CacheItem.Status.NONE);
        assertTrue(cache.isCached(base + "old.mp3"));
        // A flag keyed by notfound_ and the old file name must be true after the merge.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Radio168303_cache.dat", false));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache("audio_cache.dat", false);
        host.run();

        // The downloader's DOWNLOADED broadcast names a different cache file than the one in use,
        // and carries the default category the receivers filter on.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.selberia.radiokediri.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.selberia.radiokediri.extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                        .putExtra("com.selberia.radiokediri.extra.FROM_URI", base + "song.mp3")
                        .putExtra("com.selberia.radiokediri.extra.TO_PATH", "/sdcard/song.mp3"));
        host.run();

        // The named file on disk, not the current map, must hold the entry with its path.
        AudioCacheMap other = AudioCacheMap.readFrom(host.app.getFileStreamPath("other_cache.dat"), 10);
        assertTrue(other.isCached(base + "song.mp3"));
        assertEquals("/sdcard/song.mp3", other.getFilePath(base + "song.mp3"));
        assertFalse(cache.isTracked(base + "song.mp3"));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void fullMapDropsTheLeastWantedEntryThatIsNotRetained() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Room for two entries; the listener records each removed key with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = host.app.getFileStreamPath("a.mp3");
        Files.write(file.toPath(), AUDIO);
        map.setFilePath("a", file.getPath());
        map.setPriority("a", 5);
        map.setStatusPriority("b", 1, CacheItem.Status.READY);
        map.setDownloaded("b", true);

        // A third key goes past two entries, so one entry must go.
        map.setStatus("c", CacheItem.Status.QUEUED);

        // a, with priority 5, is dropped rather than b, with priority 1 and marked downloaded; the
        // listener hears success for a and its file is gone.
        assertEquals("[a true]", deleted.toString());
        assertFalse(file.exists());
        assertFalse(map.isTracked("a"));
        assertTrue(map.isTracked("b"));
        assertTrue(map.isTracked("c"));
    }
}
