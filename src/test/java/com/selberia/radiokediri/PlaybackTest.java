/*
 * Robolectric tests that drive the Radio168303 activity by tapping rows, pressing the play, pause
 * and stop buttons and choosing menu items, then check the AudioService state returned by Host
 * next to what the activity shows. Before each test, media info is registered for both station
 * URLs so the shadow MediaPlayer can prepare them. The helpers share the activity field, so launch
 * must run before row, click, play or text. Playback is advanced by moving the main looper's clock
 * forward, not by real waiting.
 */
package com.selberia.radiokediri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playing the stations: tap, pause, play, stop, errors, sharing and auto-play.
 * Robolectric's media player is the host's player: it plays a station once its media info is
 * registered.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The test compares service items and share text with these URLs, so they must equal the
     * station URIs in the app's playlist; the same ports are the ones TrackInfoTest serves on.
     */
    private static final String FM = "http://localhost:18001/";
    private static final String AM = "http://localhost:18002/";

    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Set only by launch; the helpers below fail with a NullPointerException if they are called
     * before it.
     */
    private Radio168303 activity;

    @Before
    public void registerStations() {
        // MediaInfo takes a duration of one hour and a 100 ms preparation delay; a data source
        // with no registered info is rejected by the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
    }

    private void launch(Intent intent) {
        activity = host.launch(intent).get();
        // Runs main-looper work that falls due within 100 ms of launch, so the list rows are laid
        // out before row() looks them up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
        // end in a NullPointerException here.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // host.run() follows each click so the work the click hands to Host is finished before the
        // caller asserts.
        host.run();
    }

    private void play(int position) {
        row(position).performClick();
        host.run();
        // 2500 ms less the 100 ms preparation delay leaves about 2.4 s of play, which the time
        // view shows as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedStationPlaysWithTitleAndCountingTime() {
        launch(new Intent());
        play(0);

        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Radio Kediri FM", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch(new Intent());
        play(0);

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // 600 ms after the pause the blinking time view is expected to be in its hidden phase;
        // pressing play must show it again at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void playStartsTheFirstStationAndATapReplacesAPausedOne() {
        launch(new Intent());
        // Play with no station chosen starts row 0, the FM station.
        click(R.id.play);
        // 500 ms is enough to cover the 100 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Radio Kediri FM", text(R.id.track_title));

        click(R.id.pause);
        // Tapping another row while paused plays that station instead of resuming the paused one.
        play(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AM, service.getCurrentItem().uri);
        assertEquals("Radio Kediri AM", text(R.id.track_title));
    }

    @Test
    public void playForAListThatIsNotHereStartsOnceItIsExpanded() {
        AudioService service = host.service(AudioService.class);
        // The play command reaches the service before any activity exists, naming track 1 of a
        // playlist id; the test expects it to wait until the launch below expands the list and
        // then play AM. The last two arguments are the flags and the start id.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.selberia.radiokediri.extra.TRACK_INDEX", 1)
                .putExtra("com.selberia.radiokediri.extra.PLAYLIST_ID", "Radio168303/radio_playlist_0"), 0, 1);
        launch(new Intent());

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AM, service.getCurrentItem().uri);
    }

    @Test
    public void stopButtonAndMenuBlankTheTitleAndResetTheTime() {
        launch(new Intent());
        play(0);
        // Stop sets the state to Stopped, blanks the title and resets the time to "0:00".
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        play(1);
        assertEquals("Radio Kediri AM", text(R.id.track_title));
        // The menu's stop item must have the same effect as the button and also show the play
        // button again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stationThatCannotPlayShowsTheError() {
        // With an exception registered for AM, the shadow player throws it when that source is
        // set; the message is expected as the title and the state as Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AM), new IOException("Connection refused"));
        launch(new Intent());
        play(1);

        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        assertEquals("Connection refused", text(R.id.track_title));
    }

    @Test
    public void shareSendsListeningToText() {
        launch(new Intent());
        play(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Radio Kediri FM " + FM, sent.getStringExtra(Intent.EXTRA_TEXT));

        // A long press opens the row's context menu, where item 1 is share; the text names the
        // long-pressed AM station even though FM is the one playing.
        row(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 0);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Radio Kediri AM " + AM, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void launchWithAutoPlayTrackPlaysThatStation() {
        // The "AutoPlayTrack" extra holds a row index: 1 selects AM.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AM, service.getCurrentItem().uri);
        // Only checks that some title is shown, not which one.
        assertNotEquals("", text(R.id.track_title));
    }
}
