/*
 * Runs one MediaPlayer at a time for the track the current Playlist points at. Start commands
 * choose the track, while bound screens read its state; every change goes out as a local broadcast
 * of state, now-playing text, position, track change or error. A play request for a list the
 * service doesn't hold is parked until the playlist manager delivers the list through
 * onPlaylistLoaded, which is handed to the main thread. Once prepared, the track plays in the
 * foreground with an ongoing notification; stopping leaves the foreground and frees the player.
 */
package com.selberia.radiokediri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of a playlist with {@link MediaPlayer}. It is started with the play,
 * pause, stop, previous and next actions, bound by the screens, and reports its state through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.selberia.radiokediri.audio.action.";
    private static final String EXTRA_PREFIX = "com.selberia.radiokediri.extra.";
    private static final String BROADCAST_PREFIX = "com.selberia.radiokediri.broadcast.";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, which the playlist manager's static calls reach.
     */
    private static AudioService instance;

    /**
     * The kind of player that asked for playback, echoed in state broadcasts.
     */
    int playerType;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /**
     * The index of the track that the player holds.
     */
    private int playerIndex = -1;
    /**
     * The id of a playlist that is being loaded so that its track pendingTrack can be played.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0 on; on older versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The known action string is the receiver of equals, so a null intent or null action
        // simply matches nothing.
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // With no track chosen yet (index -1), the list plays from its first track.
            int index = Math.max(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // With no PLAYLIST_ID, the list already held is used. pendingTrack keeps the chosen
            // index until adoptPlaylist plays it.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here: it is asked for, and played once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent means the list will never arrive, so nothing
                        // stays pending.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == State.Paused && index == playerIndex) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                broadcastPosition();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // next reports whether there is a track to move to. When it returns FALSE, the current
            // track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager with a list it has loaded.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // The manager may call from another thread, so the list is adopted on the handler
            // created on the main thread in onCreate. With no running service or a null list,
            // nothing happens.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager with a list it has expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Plays a list that was asked for, or puts a reloaded copy of the list being played in its
     * place with the same current track.
     */
    private void adoptPlaylist(Playlist loaded) {
        // A list carrying the pending id takes priority. A reloaded copy of the list in use
        // replaces it only when isSameAs agrees, and it takes over the current index and state so
        // playback is not interrupted.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrack);
        } else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded)) {
            loaded.setCurrentIndex(playlist.getCurrentIndex());
            loaded.state = state;
            playlist = loaded;
        }
    }

    private void play(int index) {
        // The old player is freed first so that only one MediaPlayer exists. An index without a
        // track stops playback.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.get(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index is recorded before preparing, so the resume check and getCurrentItem refer to
        // this track even while it prepares.
        playlist.setCurrentIndex(index);
        playerIndex = index;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setNowPlayingText(item.title);
            // Preparing is broadcast before prepareAsync, whose outcome arrives in onPrepared or
            // onError.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure during setup, such as a missing asset, stops playback. The broadcast
            // carries the exception's message, or the unable_to_play text with the title when
            // there is no message.
            fail(e.getMessage() != null ? e.getMessage() : getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
        broadcastPosition();
        Intent open = new Intent(this, Radio168303.class).putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.Radio168303_activity_title))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
        // The service goes foreground only once playback has started, and stop undoes this.
        startForeground(R.id.audio_play_notification, notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With TRACK_ENDED the list decides whether to move on; FALSE ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(getString(R.string.unable_to_play, item != null ? item.title : ""));
        // Returning TRUE marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent with a category only matches filters that list that category, so receivers
        // must register for the default category to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the list that play actions refer to.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * @return The play position in milliseconds, or -1 with no track.
     */
    public int getPosition() {
        if (player == null) {
            return -1;
        }
        // While preparing, 0 is reported without asking the player, which has no position until it
        // is prepared.
        return state == State.Preparing ? 0 : player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * @return TRUE while a live stream is loaded.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A loaded player is required too, so a stopped live stream counts as not streaming.
        return player != null && item != null && item.type.isLiveStream();
    }

    public boolean hasTrack() {
        return player != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stops the current track and lets its player go.
     */
    public void reset() {
        stop();
    }
}
