/*
 * Robolectric tests of how Radio168303_PlaylistManager loads, expands, saves and refreshes the
 * station list, covering both full activity launches and direct calls to the service. Host.handled
 * records the manager actions in the order they were handled, so tests check that order and clear
 * the list between launches. The saved list is "Radio168303_playlist.json" in the app's files
 * directory, and its outcome is read back with readStatus. The remaining tests cover Playlist's
 * next, get and isSameAs, and how the options menu stores the shuffle and repeat modes.
 */
package com.selberia.radiokediri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The station list: how it is loaded, expanded, saved and refreshed, and the options menu's
 * playlist modes.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    /**
     * The action strings Host.handled holds. LOAD comes first on every launch; EXPAND follows only
     * when the file is missing, stale, unreadable or refreshed.
     */
    private static final String LOAD = "com.selberia.radiokediri.Radio168303.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.selberia.radiokediri.Radio168303.PlaylistManager.action.EXPAND";

    private final Host host = new Host();

    private int rows(ActivityController<Radio168303> controller) {
        // Counts adapter items rather than laid-out rows, so it does not depend on layout.
        return ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private Playlist expandedPlaylist() {
        // Builds the two-station list with PlaylistExpander directly, without the manager service;
        // tests use it both as content to save and as the reference for isSameAs.
        return new Playlist.PlaylistExpander(host.app).load(host.app).build();
    }

    @Test
    public void firstStartLoadsFindsNothingExpandsAndSaves() {
        ActivityController<Radio168303> controller = host.launch(new Intent());

        // On a first start there is no file, so the load finds nothing, an expansion follows, its
        // result is written to the file and the status ends as SAVED.
        assertEquals(LOAD, host.handled.get(0));
        assertTrue(host.handled.contains(EXPAND));
        assertTrue(host.app.getFileStreamPath("Radio168303_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Radio168303_PlaylistManager.readStatus(host.app));
        assertEquals(2, rows(controller));
    }

    @Test
    public void laterStartLoadsTheSavedFile() {
        // Runs a first launch through destroy and then the pending work so the file is written;
        // handled is cleared so only the second launch's actions are checked.
        host.launch(new Intent()).pause().stop().destroy();
        host.run();
        host.handled.clear();

        ActivityController<Radio168303> controller = host.launch(new Intent());

        assertEquals(LOAD, host.handled.get(0));
        // A fresh saved file is used as it is, so no expansion runs.
        assertFalse(host.handled.contains(EXPAND));
        assertEquals(2, rows(controller));
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgain() throws Exception {
        Playlist stale = expandedPlaylist();
        // 25 hours earlier, 25 × 60 × 60 × 1000 = 90,000,000 ms before now, which the manager must
        // treat as stale.
        stale.lastLoaded = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        new Playlist.PlaylistFile(stale).save(host.app, "Radio168303_playlist.json");
        host.launch(new Intent());
        assertTrue(host.handled.contains(EXPAND));

        FileOutputStream out = host.app.openFileOutput("Radio168303_playlist.json", Context.MODE_PRIVATE);
        // A truncated JSON object: an unreadable file also has to lead to an expansion, not to an
        // empty list.
        out.write("{not a playlist".getBytes("UTF-8"));
        out.close();
        host.handled.clear();
        ActivityController<Radio168303> controller = host.launch(new Intent());
        assertTrue(host.handled.contains(EXPAND));
        assertEquals(2, rows(controller));

        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(host.app, "Radio168303_playlist.json");
        // The expanded list was saved again with a fresh lastLoaded stamp, so the next start will
        // not find it stale.
        assertTrue(System.currentTimeMillis() - saved.lastLoaded < 60000);
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilDone() {
        ActivityController<Radio168303> controller = host.launch(new Intent());
        host.handled.clear();
        // Taken before the click so its action view can be checked both while the expansion is
        // pending and after it.
        MenuItem refresh = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // Before host.run() the expansion is still pending and the item shows a ProgressBar; once
        // it is done, the action view is removed.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();

        assertTrue(host.handled.contains(EXPAND));
        assertNull(refresh.getActionView());
        assertEquals(2, rows(controller));
    }

    @Test
    public void cancelEndsALoadAsCancelledAndSaveWithoutListFails() throws Exception {
        final List<String> errors = new ArrayList<>();
        // Registered before the manager runs so both failure broadcasts are caught;
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, which is why
        // host.idle() comes before the count.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(Radio168303_PlaylistManager.EXTRA_STATUS));
            }
        }, Host.filter("com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.ERROR"));
        // A valid file is saved first, so the load below can end as CANCELLED_LOADING only because
        // of the cancel, not because there is nothing to read.
        new Playlist.PlaylistFile(expandedPlaylist()).save(host.app, "Radio168303_playlist.json");

        Radio168303_PlaylistManager manager = Robolectric.buildService(Radio168303_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, and the load is then handled directly with
        // onHandleIntent after it, so the load must see the cancel.
        manager.onStartCommand(new Intent("com.selberia.radiokediri.Radio168303.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(Radio168303_PlaylistManager.createLoadIntent(host.app, "Radio168303_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio168303_PlaylistManager.readStatus(host.app));

        // With no current playlist, SAVE has nothing to write: it must report ERROR_SAVING and
        // create no file.
        Radio168303_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Radio168303_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent("com.selberia.radiokediri.Radio168303.PlaylistManager.action.SAVE")
                .putExtra(Radio168303_PlaylistManager.EXTRA_FILENAME, "other.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Radio168303_PlaylistManager.readStatus(host.app));
        assertFalse(host.app.getFileStreamPath("other.json").exists());

        host.idle();
        assertEquals(2, errors.size());
        // Broadcasts arrive in the order they were sent: the cancel first, then the failed save.
        assertEquals("CANCELLED_LOADING", errors.get(0));
        assertEquals("ERROR_SAVING", errors.get(1));
    }

    @Test
    public void nextFollowsRepeatAndShuffleModes() {
        Playlist playlist = expandedPlaylist();
        playlist.setCurrentIndex(1);
        // At the last index, with repeat off, a track end gives false because there is nothing
        // further to advance to.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 1 when a track ends, but a MANUAL advance still moves on and wraps
        // from 1 to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 10; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            // With two items, shuffle never picks the current one again, so 1 - before alternates
            // the index: 0 gives 1, and 1 gives 0.
            assertEquals(1 - before, playlist.getCurrentIndex());
        }
        // An index past the end gives null rather than throwing.
        assertNull(playlist.get(2));
        assertTrue(playlist.isSameAs(expandedPlaylist()));
        Playlist other = expandedPlaylist();
        other.items.get(1).uri = "http://localhost:18003/";
        // isSameAs compares item contents, so changing one URI is enough to make two lists differ.
        assertFalse(playlist.isSameAs(other));
    }

    @Test
    public void optionsMenuStoresShuffleAndRepeatModesAndFindsNoCurrentTrack() {
        ActivityController<Radio168303> controller = host.launch(new Intent());
        SharedPreferences preferences =
                host.app.getSharedPreferences("com.selberia.radiokediri.AudioActivity", Context.MODE_PRIVATE);

        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        // Modes are stored by their enum names under PLAYLIST_MODE and REPEAT_MODE.
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));

        shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track);
        // Nothing is playing, so going to the current track only shows the no_current_track toast.
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // A list loaded later takes the stored shuffle mode.
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        // The next launch loads a new list, which must take the SHUFFLE mode stored just before.
        controller.pause().stop().destroy();
        host.launch(new Intent());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Radio168303_PlaylistManager.getCurrentPlaylist().shuffleMode);
    }
}
