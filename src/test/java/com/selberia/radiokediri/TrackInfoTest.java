/*
 * Robolectric tests of the context menu's track info: the activity shows a ProgressDialog, fetches
 * a station's status line over HTTP, then shows a dialog with the title, the figures parsed by
 * StationMetadata and a description. A StationServer on the station's port supplies the line, and
 * Host.await waits until showingTrackInfo turns true. Other tests cover a port nobody answers on,
 * cancelling while a request is open, keeping the dialog across recreation, and parsing lines
 * directly.
 */
package com.selberia.radiokediri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import station.StationServer;

/**
 * The context menu's track info, fetched from the station server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Null unless the test starts one; stopServer closes it so its port is free for the next test.
     */
    private StationServer server;
    private ActivityController<Radio168303> controller;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // Closing also ends any open stream connections.
            server.close();
        }
    }

    /**
     * Chooses "Track info" in the station's context menu.
     */
    private void openTrackInfo(int position) {
        controller = host.launch(new Intent());
        // Lets the rows be laid out before the long press; item 0 of the context menu that the
        // press opens is track info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position)
                .itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    private String text(int id) {
        // Reads from the latest dialog, which is the track info dialog once showingTrackInfo is
        // true.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    @Test
    public void runningStationShowsItsReportedStatus() throws Exception {
        server = new StationServer(18001, 100, 128, "Kediri Morning Show, live");
        server.start();
        // A single open stream connection from one address is what the expected text reports as 1
        // listener, 1 unique and a peak of 1.
        Socket listener = new Socket(InetAddress.getLoopbackAddress(), 18001);
        listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
        listener.getInputStream().read();

        openTrackInfo(0);
        // Until the fetch completes, the progress dialog is the latest one shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> controller.get().showingTrackInfo);
        // The listener is closed only after the info is shown, so the count cannot fall to 0
        // before the fetch.
        listener.close();

        assertEquals("Radio Kediri FM\n\nKediri Morning Show, live", text(R.id.title_text));
        // Max listeners 100 and bitrate 128 come from the constructor arguments above.
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 100\nBitrate: 128 kbps",
                text(R.id.shoutcast_text));
        assertEquals("News and music from Kediri", text(R.id.description_text));
    }

    @Test
    public void unreachableStationShowsTitleAndDescriptionOnly() throws Exception {
        // No server runs on the AM port, so the fetch fails; the dialog still opens, with the
        // Shoutcast section hidden.
        openTrackInfo(1);
        host.await(() -> controller.get().showingTrackInfo);

        assertEquals("Radio Kediri AM", text(R.id.title_text));
        assertEquals(View.GONE, visibility(R.id.shoutcast_text));
        assertEquals(View.GONE, visibility(R.id.shoutcast_heading));
        assertEquals("Talk and traditional music", text(R.id.description_text));
    }

    @Test
    public void cancelledProgressDialogShowsNoTrackInfo() throws Exception {
        // Accepts connections but never answers by itself, so the fetch stays open until the test
        // cancels it.
        ServerSocket silent = new ServerSocket(18002, 50, InetAddress.getLoopbackAddress());
        openTrackInfo(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        // accept blocks until the app's request arrives, so the cancel below happens while that
        // request is open.
        Socket request = silent.accept();

        progress.cancel();
        host.run();
        // Cancelling clears trackInfoTask.
        assertNull(controller.get().trackInfoTask);
        OutputStream out = request.getOutputStream();
        // A valid answer sent after the cancel; after the 500 ms wait and host.run() it still must
        // not bring up the info dialog.
        out.write("HTTP/1.0 200 OK\r\n\r\n<html><body>1,1,1,10,1,64,Late</body></html>".getBytes("ISO-8859-1"));
        request.close();
        silent.close();
        Thread.sleep(500);
        host.run();

        assertFalse(controller.get().showingTrackInfo);
        // No dialog was shown after the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void openTrackInfoComesBackAfterRotation() throws Exception {
        openTrackInfo(1);
        host.await(() -> controller.get().showingTrackInfo);

        // Recreating the activity, as a rotation would, must keep showingTrackInfo and show the
        // dialog again with the same text.
        controller.recreate();
        host.run();

        assertTrue(controller.get().showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio Kediri AM", text(R.id.title_text));
        assertEquals("Talk and traditional music", text(R.id.description_text));
    }

    @Test
    public void statusLineIsParsedWithCommasInTheSongTitle() {
        // The fields in order are current, status, peak, max, unique, bitrate and song title;
        // everything after the sixth comma is the title, so "Song, Part 2" keeps its comma.
        StationMetadata metadata = StationMetadata.parse("<html><body>3,1,7,50,2,96,Song, Part 2</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Song, Part 2", metadata.songTitle());
        // A body with no status line, or non-numeric figures, gives null.
        assertNull(StationMetadata.parse("<html><body>Not found</body></html>"));
        assertNull(StationMetadata.parse("a,b,c,d,e,f,g"));
    }
}
