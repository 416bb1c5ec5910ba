/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService that plays it, while a
 * bound AudioCacheService tracks per-track download and play states. An expandable playlist lives
 * in a JSON file handled by Radio168303_PlaylistManager; other playlists are built directly from
 * resources. PlaylistManagerReceiver adopts each loaded or expanded list, hands it to the service
 * and refreshes the adapter. Both services are bound in onStart() and unbound in onStop(), which
 * also unregisters the three local receivers. The connection callbacks reconcile playlists, start
 * CacheSyncTask and run any pending auto-play, and AudioServiceReceiver keeps the buttons, title,
 * time and blinking in step with playback.
 */
package com.selberia.radiokediri;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity displays a list of radio streams from which the user can
 * select one for playback.
 *
 * @see AudioService
 */
public class Radio168303 extends AndromoActivity
        implements View.OnClickListener, AudioTrackAdapter.TrackSelectListener,
        AudioTrackAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * Used to find out whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentLookup parentLookup =
            new AndromoActivity.ParentLookup();

    /**
     * The background color of the music controls.
     */
    private int toolbarSwatch;

    /**
     * The title now displayed in the music controls.
     */
    private String statusText;

    /**
     * The index of this activity in the parent-child class hierarchy.
     */
    int activityClassIndex = -1;

    /**
     * The request code of a pending permission request.
     */
    private int permissionRequestCode = -1;

    /**
     * The item that was selected when a permission request was made.
     */
    private int pendingItemId = -1;

    /**
     * The list of tracks shown by this activity.
     *
     * @see Playlist
     */
    private Playlist playlist;

    /**
     * The player type read from the preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Used to display small popup messages to the user.
     */
    private Toast toast = null;

    /**
     * The color of the music controls.
     */
    private int accentColor = -536870913;

    /**
     * The accent color blended with the toolbar theme.
     */
    private int blendedColor = -536870913;

    /**
     * The seek bar for setting the current media position within the current
     * item.
     */
    private SeekBar seekBar;

    /**
     * This text view displays the current play time.
     */
    private TextView currentTimeView;

    /**
     * Play button of the music controls. onCreate() and updateControls() look it up on first use,
     * and onCreate() makes this activity its click listener. It is hidden while the pause button
     * shows.
     */
    private ImageButton playButton;

    /**
     * Pause button, looked up the same way as the play button. It is visible only while the
     * service is playing this activity's playlist.
     */
    private ImageButton pauseButton;

    /**
     * Stop button. It is looked up in onCreate() only to register the click listener; its clicks
     * are handled in onClick() and its tint is set by applyToolbarColor().
     */
    private ImageButton stopButton;

    /**
     * This is set to TRUE when the audio service is bound.
     */
    private boolean serviceBound = false;

    /**
     * This is set to TRUE when a service bind request is made.
     */
    private boolean bindRequested = false;

    /**
     * TRUE if the context menu offers setting a track as ringtone.
     */
    private boolean ringtoneAllowed = false;

    /**
     * TRUE if the context menu offers setting a track as notification sound.
     */
    private boolean notificationAllowed = false;

    /**
     * TRUE if the context menu offers setting a track as alarm sound.
     */
    private boolean alarmAllowed = false;

    /**
     * TRUE if the context menu offers sharing a track.
     */
    private boolean shareAllowed = true;

    /**
     * If TRUE, the options menu shows the share action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Whether the blinking time display is made visible next.
     */
    private boolean titleBlinkState = false;

    /**
     * Blinks the time display while playback is paused.
     *
     * @see TitleBlinker
     */
    private TitleBlinker titleBlinker;

    /**
     * Posts track information updates to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared when the audio cache service disconnects.
     */
    private AdHandle adHandle;

    /**
     * The current device screen orientation, as reported by the display.
     */
    private int rotation = -1;

    /**
     * The index of the track to play as soon as possible, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True if the audio track information dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * This is a View from an inflated layout that is assigned to a dialog
     * that displays track information.
     */
    private View trackInfoView;

    /**
     * This is the scroll position of the track information scroll view.
     */
    int trackInfoScrollY;

    /**
     * The title shown by the track information dialog.
     *
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    String trackInfoTitle;

    /**
     * Album information to display in the track information dialog.
     *
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    String trackInfoAlbum;

    /**
     * Artist information to display in the track information dialog.
     *
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    String trackInfoArtist;

    /**
     * Year information to display in the track information dialog.
     *
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    String trackInfoYear;

    /**
     * Shoutcast status and listener counts shown by the track information
     * dialog.
     *
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    String trackInfoShoutcast;

    /**
     * The track description shown by the track information dialog.
     *
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    String trackInfoDescription;

    /**
     * No Shoutcast information is requested for a stream with this URI.
     *
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    volatile String lastBadHtml;

    /**
     * The track whose information is being fetched.
     */
    AudioItem trackInfoItem;

    /**
     * The task that fetches the track information.
     *
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    TrackInfoTask trackInfoTask;

    /**
     * TRUE if the playlist is expandable; it is then loaded from and saved
     * to a file.
     */
    private boolean playlistExpandable;

    /**
     * When this is TRUE, the playlist will be auto-played once the playlist
     * and audio service become available.
     */
    private boolean autoPlayPending;

    /**
     * Set in {@code #onRetainCustomNonConfigurationInstance()} and reset in
     * {@code #onPause()}.
     */
    private boolean retainingInstance;

    /**
     * Updates the displayed play time and the seek bar once per second
     * while playing.
     *
     * @see #syncPlaybackUi()
     */
    private Runnable progressUpdater;

    /**
     * The list of tracks.
     *
     * @see AudioTrackAdapter
     */
    protected RecyclerView recyclerView;

    /**
     * This is the layout manager for the {@link #recyclerView} instance.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * This menu item is set to NULL when the refresh action is not showing.
     */
    private MenuItem refreshMenuItem;

    /**
     * If TRUE, the refresh progress is shown as soon as the refresh menu
     * item is available.
     */
    private boolean progressRunning;

    /**
     * TRUE if the options menu shows the refresh action.
     */
    private boolean refreshNeeded;

    /**
     * This task synchronizes the cache states of the tracks with the
     * {@link AudioCacheService}.
     *
     * @see CacheSyncTask
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * This is a broadcast receiver for messages from the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * This is a broadcast receiver for messages from the ringtone setting
     * service.
     *
     * @see SetRingtoneService
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * This is a broadcast receiver for messages from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The local broadcast manager the receivers are registered with.
     *
     * @see #onStart()
     * @see #onStop()
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This is the playback service that plays the radio stations.
     */
    private AudioService audioService;

    /**
     * This is the audio caching service that manages online audio
     * file downloads.
     */
    private AudioCacheService audioCacheService;

    /**
     * TRUE while the audio cache service is connected.
     */
    private boolean cacheBound;

    /**
     * This ServiceConnection is used when the activity binds to the audio
     * service.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                // Runs when the AudioService bind completes. It stores the service, refreshes the
                // controls and resumes blinking if the service is paused, then reconciles
                // playlists. A service playlist with the same content is adopted; an empty or null
                // one is replaced by this activity's list. Any pending auto-play starts last,
                // because refreshList() cannot start it before the service is known.
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder holds a reference to the service. Every later step checks
                    // audioService for null before using it.
                    audioService = (AudioService) ((ServiceBinder) binder).reference.get();
                    serviceBound = true;

                    // This runs before the playlists are reconciled, so isPlayingPlaylist() still
                    // compares the service's list with the activity's own list.
                    syncPlaybackUi();

                    // A service that is paused on this list makes the time display blink.
                    // AudioServiceReceiver does the same when it receives a Paused state
                    // broadcast.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        // A null or empty service playlist gives nothing to adopt, so the else
                        // branch hands this activity's list to the service.
                        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                            /* If the audio service plays a playlist with the same
                             * content, adopt it.
                             */
                            if (playlist.isSameAs(audioServicePlaylist)) {
                                // After this the activity and the service share one Playlist
                                // object, so changes the service makes to it are seen by the
                                // adapter.
                                playlist = audioServicePlaylist;
                                // Sets the same player type value that every other hand-off in
                                // this class sets, and clears the service's auto-play flag.
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                AudioTrackAdapter adapter =
                                        (AudioTrackAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(audioServicePlaylist);
                                }
                            }
                        } else {
                            /* The audio service playlist is empty. */
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }

                        // A track index from the launching intent wins over plain auto-play, which
                        // starts at track 0. Both are cleared so the start happens only once.
                        // Example: an intent with AutoPlayTrack 2 plays index 2 here, and the
                        // field goes back to -1.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else {
                            if (autoPlayPending) {
                                playTrack(0);
                                autoPlayPending = false;
                            }
                        }
                    }
                }

                // Only the bound flag is cleared here. audioService keeps its last reference until
                // onDestroy() sets it to null.
                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * This ServiceConnection is used when the activity binds to the audio
     * cache service.
     *
     * @see AudioCacheService
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                // Runs when the AudioCacheService bind completes. It makes "audio_cache.dat" the
                // service's current cache, then asks AudioCacheLoader to merge this activity's own
                // cache file unless that file is recorded as missing. Finally it starts the cache
                // sync.
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
                    cacheBound = true;

                    AudioCacheService cacheService = audioCacheService;
                    String fileName = "audio_cache.dat";
                    /* If the cache key is the same, don't change anything. */
                    if (fileName.length() > 0) {
                        // With a map loaded, nothing changes when the key already matches. A
                        // different non-empty key is registered and saved before the switch. A
                        // null or empty key switches with the second argument true. With no map
                        // loaded, the switch passes false.
                        if (cacheService.currentMap != null) {
                            if (!fileName.equals(cacheService.currentKey)) {
                                if (cacheService.currentKey != null &&
                                        cacheService.currentKey.length() > 0) {
                                    /* Save the old cache. */
                                    AudioCacheService.registerCache(cacheService.currentKey, cacheService.currentMap);
                                    // Registering and saving come before switchCache(), so they
                                    // still act on the old key and map.
                                    cacheService.save(cacheService.currentKey);

                                    cacheService.switchCache(fileName, false);
                                } else {
                                    cacheService.switchCache(fileName, true);
                                }
                            }
                        } else {
                            cacheService.switchCache(fileName, false);
                        }
                    }

                    /* Merge the activity's cache file unless it is known to be missing. */
                    // This activity's own cache file is handed to AudioCacheLoader with
                    // MERGE_AND_DELETE set. It is skipped when it is already the current cache
                    // key.
                    String archiveFileName = "Radio168303_cache.dat";
                    // The missing flag is read from the cache service's "AudioCacheService"
                    // preferences, under "notfound_" plus the file name. If the preferences object
                    // is null, the flag stays false and the merge is attempted.
                    boolean archiveNotFound = false;

                    if (archiveFileName.length() > 0) {
                        SharedPreferences preferences =
                                cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                        if (preferences != null) {
                            archiveNotFound = preferences.getBoolean("notfound_" + archiveFileName, false);
                        }

                        if (!archiveNotFound) {
                            if (!archiveFileName.equals(cacheService.currentKey)) {
                                // The loader is started through the cache service's context. It
                                // receives the file name and MERGE_AND_DELETE set to true.
                                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                                intent.putExtra("com.selberia.radiokediri.extra.FILENAME", archiveFileName);
                                intent.putExtra("com.selberia.radiokediri.extra.MERGE_AND_DELETE", true);
                                cacheService.startService(intent);
                            }
                        }
                    }

                    // Starts CacheSyncTask only if the playlist has already loaded. Otherwise
                    // refreshList() starts it once the list arrives.
                    startCacheSync();
                }

                // Clearing cacheBound lets the next onStart() bind again. audioCacheService keeps
                // its reference.
                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    adHandle = null;
                }
            };

    /**
     * Sets up the blinking time display and the progress updater.
     */
    public Radio168303() {
        super();

        // On each tick the blinker callback shows or hides the time view by titleBlinkState, then
        // flips the state. If currentTimeView is still null, the callback does nothing and the
        // state stays as it is. startBlinking() posts this runnable through the blinker's handler
        // after the blinker's interval.
        this.titleBlinker =
                new TitleBlinker(new Runnable() {
                    @Override
                    public final void run() {
                        if (currentTimeView != null) {
                            int visibility;

                            // Starting from false, the first tick hides the time and the second
                            // shows it again.
                            if (titleBlinkState) {
                                visibility = View.VISIBLE;
                            } else {
                                visibility = View.INVISIBLE;
                            }

                            currentTimeView.setVisibility(visibility);

                            titleBlinkState = !titleBlinkState;
                        }
                    }
                });

        // Reads the service position on each run and reposts itself one second later only while
        // the service reports playing, so it stops by itself after a pause or stop.
        // syncPlaybackUi() posts it first.
        this.progressUpdater =
                new Runnable() {
                    @Override
                    public final void run() {
                        if (audioService != null) {
                            if (seekBar != null) {
                                int position = audioService.getPosition();

                                // A position of -1 means there is no position. The seek bar still
                                // receives -1 as it is, while the text shows 0:00.
                                if (position != -1) {
                                    seekBar.setProgress(position);
                                    setTimeText(TimeFormatter.format(position));
                                } else {
                                    seekBar.setProgress(position);
                                    setTimeText("0:00");
                                }

                                if (audioService.isPlaying()) {
                                    // The runnable is reposted through whichever view exists: the
                                    // seek bar here, the time view in the else branch.
                                    seekBar.postDelayed(progressUpdater, 1000L);
                                }
                            } else {
                                // Without a seek bar only the time text changes, and the runnable
                                // is reposted through currentTimeView.
                                int position = audioService.getPosition();

                                if (position != -1) {
                                    setTimeText(TimeFormatter.format(position));
                                } else {
                                    setTimeText("0:00");
                                }

                                if (audioService.isPlaying()) {
                                    currentTimeView.postDelayed(progressUpdater, 1000L);
                                }
                            }
                        }
                    }
                };
    }

    /**
     * This method builds the "listening to" text for an audio item from
     * its title, artist, album and year, or from its URI.
     *
     * @param item The item to describe.
     */
    private String buildListeningText(AudioItem item) {
        // Starts empty, so a null item, or one with neither a title nor a URI, yields the
        // listening_to format with an empty argument.
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parenthesis lists whichever of artist, album and year are present, in that
                // order, separated by commas. Example: title "Song", album "A" and year "1999"
                // with no artist give "Song (A, 1999)"; a year alone gives "Song (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    String appendMe = title + " (";

                    if (haveArtist) {
                        appendMe += artist;
                        if (haveAlbum) {
                            appendMe += ", " + album;
                        }
                        if (haveYear) {
                            appendMe += ", " + year;
                        }
                    } else if (!haveAlbum) {
                        if (haveYear) {
                            appendMe += year;
                        }
                    } else {
                        appendMe += album;
                        if (haveYear) {
                            appendMe += ", " + year;
                        }
                    }

                    title = appendMe + ")";
                }

                // URL items get their URI appended. The title is non-empty on this branch, so the
                // separating space is always added.
                if (item.isUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                /* Fall back to the URI. */
                String uri = item.uri;

                // The URI is used as the text only when it is non-empty; otherwise the text stays
                // empty.
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Wraps the text, which may be empty, in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * This method performs some common confirmation and permission
     * handling to ensure the app can set system audio settings.
     *
     * @param requestCode The permission request code.
     * @param itemId      The item the user selected.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        // The request is remembered so that the rationale dialog and onRequestPermissionsResult()
        // can act on it later. Each branch that ends the flow sets both fields back to -1.
        permissionRequestCode = requestCode;
        pendingItemId = itemId;

        int checkStatus =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkStatus != PackageManager.PERMISSION_GRANTED) {
            boolean doRequest = true;

            // When Android asks for a rationale, the system prompt waits: the confirm dialog is
            // shown first, and only its OK button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                doRequest = false;

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog() registers this listener for both buttons.
                                // Anything other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, so the result returns as 1, 2 or
                                        // 3, which onRequestPermissionsResult() maps to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio168303.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }

            if (doRequest) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the code maps straight to the sound type: 1 is
            // the ringtone, 2 the notification sound and 3 the alarm sound, the same numbers as
            // the context-menu group ids.
            switch (requestCode) {
                case 1:
                    setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Launch the {@link Radio168303_PlaylistManager} service to load the
     * JSON-formatted playlist file.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Only the action, the file name and the maximum age go to Radio168303_PlaylistManager.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED actions
        // registered in onStart().
        String actionString = "com.selberia.radiokediri.Radio168303.PlaylistManager.action.LOAD";
        Intent intent = new Intent(actionString, null, this, Radio168303_PlaylistManager.class);
        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.FILENAME", "Radio168303_playlist.json");
        // MAX_AGE_MILLISECS goes to the manager with the request. onCreate() passes 0 while track
        // information is shown or pending, and a day otherwise.
        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    /* Track information callbacks. ******************************************/

    /**
     * This method is called when the track information has been retrieved.
     *
     * @param item     The track item that was passed to the task.
     * @param metadata The Shoutcast information retrieved by the background task.
     * @see #onCreateDialog(int)
     * @see #onPrepareDialog(int, Dialog)
     */
    private void showTrackInfo(final AudioItem item, final StationMetadata metadata) {
        // Both fields are cleared before the posted work runs. A pending fetch then no longer
        // reaches onSaveInstanceState(), and the progress dialog's cancel listener, which checks
        // trackInfoTask, does nothing.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            // Posting runs the dialog changes on the thread that created handler, whichever thread
            // the task listener calls from.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog (3) before the information dialog
                    // (2) is shown.
                    removeDialog(3);

                    String shoutcastInfo;
                    // Only metadata that is neither null nor the StationMetadata.empty() instance
                    // fills the Shoutcast section; otherwise that section stays blank and
                    // onPrepareDialog() hides it. A non-empty song title goes under the item title
                    // after two line separators.
                    if (metadata != null && metadata != StationMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (metadata.songTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine +
                                    metadata.songTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines joined by the platform line separator: online or
                        // offline (a non-zero status counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastInfo =
                                getString((metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                                metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked on this path, so those sections of
                    // dialog 2 stay hidden. The scroll offset goes back to the top for newly
                    // fetched information.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), because onPrepareDialog() fills the views only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * This method sets the shuffle mode of the {@code #playlist} and
     * {@code #audioService} playlists.
     *
     * @param newMode The new shuffle mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        // The mode goes to both the activity's list and the service's list, which may be different
        // objects. It is then stored so that currentPlaylistMode() returns it for later lists.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
        }

        // The mode is stored by enum name under "PLAYLIST_MODE" in the shared
        // "com.selberia.radiokediri.AudioActivity" preferences.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // A null or empty toast text, as the options menu passes, changes the mode without a
        // message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * This method sets the playlist repeat mode.
     *
     * @param repeatMode  The repeat mode to set.
     * @param toastString The string to display the repeat mode change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        // The service receives the mode through setRepeatMode(), the activity's list through its
        // field. The name is then stored under REPEAT_MODE in the same preferences as
        // PLAYLIST_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Access the shared preferences of the audio activities.
     *
     * @return The shared preferences instance.
     */
    private SharedPreferences getAudioPreferences() {
        // These preferences are shared by name with other audio activities, unlike
        // getPreferences(), which holds this activity's private scroll data.
        return getSharedPreferences("com.selberia.radiokediri.AudioActivity", MODE_PRIVATE);
    }

    /**
     * This method displays a confirmation dialog.
     *
     * @param message               The message to display in the dialog.
     * @param positiveClickListener The object that handles click events.
     * @param cancelListener        The object that handles cancel events.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener is registered for both buttons, so callers tell OK from Cancel by the which
        // argument. Back-press or a touch outside the dialog goes to cancelListener instead.
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, positiveClickListener)
                        .setNegativeButton(android.R.string.cancel, positiveClickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * This convenience method shows either the play or the pause button.
     *
     * @param visible TRUE if the pause button should be shown while this playlist plays.
     */
    private void updateControls(boolean visible) {
        // The pause button shows only when visible is true and the service plays this activity's
        // list; in every other case the play button shows. Example: a service playing another
        // activity's list leaves the play button visible even when visible is true.
        boolean showingPausePlaylistButton = (visible && isPlayingPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPausePlaylistButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPausePlaylistButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check if a cached file exists.
     *
     * @param fileName The name of the cached file.
     * @return TRUE if the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        // Returns false when the cache service is not connected or the name is null or empty.
        // Otherwise it tests the file at the path the cache service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Check if the given URI differs from {@code #lastBadHtml}.
     *
     * @param uri The URI to compare to {@code #lastBadHtml}.
     * @return TRUE if the URI is not NULL and differs.
     */
    private boolean isNewHtml(final String uri) {
        // lastBadHtml holds the last live-stream URI whose Shoutcast request failed, so false here
        // makes onPrepareDialog() skip the network request and show empty metadata.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * This method asks the user to allow the app to modify system
     * settings.
     *
     * @param requestCode The permission request code.
     * @param itemId      The item the user selected.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        // Stores the request the same way requestStoragePermission() does. On OK the system
        // write-settings screen opens for this package with request code 50. onActivityResult()
        // then continues to the storage permission step if the setting was granted.
        permissionRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.selberia.radiokediri"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * This helper method uses a single toast instance to display a popup
     * message to the user.
     *
     * @param message The message to display.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing. Otherwise one Toast is made the first time and its
        // text is replaced on each later call, rather than a new Toast being created each time.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * This method colors the music controls.
     *
     * @param color The color to use, or -1 for the toolbar theme's color.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the control color of the toolbar theme; if that theme attribute does not
        // resolve, accentColor keeps its previous value. Any other value is used directly.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.themedContext(this, toolbarThemeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // blendedColor falls back to accentColor when no toolbar theme resolves. The views below
        // use accentColor only.
        this.blendedColor = this.accentColor;
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.blendedColor = ThemeUtils.blendColor(ThemeUtils.themedContext(this, toolbarThemeId),
                        this.accentColor);
            }
        }

        // Tints play, pause and stop with SRC_IN and colors the title and time text. A view the
        // layout lacks is skipped.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the service that sets a track as ringtone, notification sound
     * or alarm sound. Live streams can't be set.
     * <p>
     * This method issues a toast if it can't make the change.
     *
     * @param itemId    The item to set as the default sound.
     * @param soundType The type of sound to set -- RINGTONE, NOTIFICATION, or ALARM.
     */
    private void setSystemSound(int itemId, int soundType) {
        // The checks run in order: storage mounted, playlist present, item found at a valid index,
        // not a live stream, and, for ringtones, a phone radio. Each failure shows a long toast
        // and stops.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(itemId)) {
                item = playlist.get(itemId);
            } else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type. SetRingtoneReceiver is registered for its
                        // RINGTONE_SET and ERROR actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selberia.radiokediri.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selberia.radiokediri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selberia.radiokediri.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Determine if this device can make phone calls.
     *
     * @return FALSE only if the device reports that it has no phone radio.
     */
    private boolean hasPhone() {
        // A null TelephonyManager returns true. Both the ringtone menu entry and setSystemSound()
        // use this result.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Display the current play time.
     *
     * @param message The text to display.
     */
    private void setTimeText(String message) {
        // The time view is looked up on first use and kept in currentTimeView, which the blinker
        // and the progress updater also use.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Request the audio service to start playing a specific index into
     * a playlist.
     *
     * @param trackIndex The index of the track to play.
     */
    private void playTrack(int trackIndex) {
        // Sets the index on the activity's list and reads the item through the adapter. Only when
        // there is both an item and a service does it hand over the list and send a play intent
        // with TRACK_INDEX. An index the adapter cannot resolve sends nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioTrackAdapter adapter =
                (AudioTrackAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The action and the target class both come from the bound service instance.
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.selberia.radiokediri.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            /* Makes syncPlaybackUi() refresh the track title. */
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected() then refreshes the controls. When it is bound, the controls
            // refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * This text view displays the current track name.
     */
    private TextView trackTitleView;

    /**
     * Set the text view that shows the current track title.
     *
     * @param title The title to display.
     */
    private void setTrackTitle(String title) {
        // statusText mirrors the shown title. It is saved in onSaveInstanceState() and compared
        // with no_track by AudioServiceReceiver.
        statusText = title;

        // onStop() and playTrack() reset the view reference to null. A null view also makes
        // syncPlaybackUi() fetch the now-playing text again.
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Obtain a sound name based on RingtoneManager constants.
     *
     * @param soundType The sound type as a RingtoneManager constant.
     * @return The name of the sound type.
     */
    private String getSoundTypeName(final int soundType) {
        int soundTypeNameId;

        // Any value other than these three RingtoneManager constants throws
        // IllegalArgumentException. Every caller in this class passes one of the three.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(soundTypeNameId);
    }

    /**
     * This method returns the event name prefix for analytics.
     *
     * @return The event name prefix, in lower case.
     */
    private static String getEventPrefix() {
        // Returns "radio_event"; toLowerCase() uses the default locale.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the {@link Radio168303_PlaylistManager} service to expand the
     * playlist from the track resources and save it afterwards.
     */
    private void loadExpandedPlaylist() {
        // Sets a playlist built with this activity's id, stored shuffle mode and repeat OFF as the
        // manager's current playlist. It then asks the manager to fill it from the four track
        // resource arrays and save it to the JSON file. PlaylistManagerReceiver adopts the result
        // on PLAYLIST_EXPANDED and hides the progress shown at the end here.
        Intent intent =
                new Intent("com.selberia.radiokediri.Radio168303.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio168303_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio168303/radio_playlist_0";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Set through a static call; PlaylistManagerReceiver reads the playlist back with
        // getCurrentPlaylist().
        Radio168303_PlaylistManager.setCurrentPlaylist(expander.build());

        /* The track resources are passed by their array IDs. */
        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio168303_track_files);
        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio168303_track_titles);
        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio168303_track_descriptions);
        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio168303_track_types);

        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.FILENAME", "Radio168303_playlist.json");

        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the progress now, or flags it for onCreateOptionsMenu() if the refresh item does
        // not exist yet.
        showRefreshAction();
    }

    /**
     * This method ensures that the adapter exists and shows the current
     * playlist, restores the scroll position and, if auto-play is pending,
     * starts the track when the audio service is stopped or is paused on
     * another playlist.
     *
     * @see AudioTrackAdapter
     * @see AudioService
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as all three listeners; after that it
        // only receives new playlists.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
        } else {
            AudioTrackAdapter adapter =
                    (AudioTrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the listIndex that saveScrollPosition() stored, or to 0.
        restoreScrollPosition();

        startCacheSync();

        // Auto-play needs both the list and the service. If either is missing, the pending values
        // stay set and onServiceConnected() acts on them.
        if (playlist == null || audioService == null) {
            return;
        }

        // The requested track starts only when the service is stopped, or paused on a different
        // playlist. A service that is playing, or paused on this list, is left alone. Either way
        // the request is used up.
        if (autoPlayTrack >= 0) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            boolean restartTrack = audioService.isStopped();
            if (!restartTrack && audioService.isPaused()) {
                restartTrack = !playlist.isSameAs(audioServicePlaylist);
            }

            if (restartTrack) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;

            return;
        }

        // The same rule applies to plain auto-play, which starts from track 0.
        if (!autoPlayPending) {
            return;
        }

        Playlist audioServicePlaylist = audioService.getPlaylist();
        boolean restartTrack = audioService.isStopped();
        if (!restartTrack && audioService.isPaused()) {
            restartTrack = !playlist.isSameAs(audioServicePlaylist);
        }

        if (restartTrack) {
            playTrack(0);
        }

        autoPlayPending = false;
    }

    /**
     * Starts {@link #cacheSyncTask} once the list is shown and the cache service is connected.
     */
    private void startCacheSync() {
        // At most one task is started. cacheSyncTask stays set after it finishes, and only
        // onStop(), which cancels and clears it, allows a later start.
        if (playlist != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Returns the shuffle mode for new playlists: the stored one, else the one in use.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        // A stored name goes through ShuffleMode.valueOf(), which throws IllegalArgumentException
        // for a name that matches no constant.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // Without a stored mode, the activity's list decides first, then the service, then
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls the list to the position saved by {@code #saveScrollPosition()}.
     */
    private void restoreScrollPosition() {
        // Uses this activity's private preferences; position 0 is the default when nothing was
        // saved.
        final SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);

        if (activityPreferences != null) {
            final int currentTrack = activityPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(currentTrack);
            }
        }
    }

    /**
     * Save the top of the current list, the player state and the current
     * track.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }

            SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);

            if (activityPreferences != null) {
                SharedPreferences.Editor editor = activityPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);

                    // The playlist state name and current index are saved under playerState and
                    // currentTrack next to the scroll index.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Check whether the audio service plays this activity's playlist.
     *
     * @return TRUE if the audio service's playlist matches this playlist.
     */
    private boolean isPlayingPlaylist() {
        // The lists are compared with isSameAs() rather than by reference, so a reloaded list
        // counts when isSameAs() matches it to the service's list.
        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Check if the app may modify system settings.
     *
     * @return TRUE if the app may write system settings or the Android
     * version doesn't require the permission.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Settings.System.canWrite() exists from API 23 (M). Earlier versions grant this
        // permission at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Check if an external storage device is mounted.
     *
     * @return TRUE if an external storage device is mounted, FALSE if not.
     */
    private static boolean isExternalStorageMounted() {
        // Read-only media counts as not mounted here, unlike CacheSyncTask, which also accepts
        // MEDIA_MOUNTED_READ_ONLY.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This method shows the refresh progress, or remembers to show it
     * once {@code #refreshMenuItem} is available.
     */
    private void showRefreshAction() {
        // With the menu item present, a ProgressBar becomes its action view and the flag clears.
        // Otherwise progressRunning is set; it is saved across recreation, and
        // onCreateOptionsMenu() calls back here.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Hide the refresh progress.
     */
    private void hideRefreshAction() {
        // The flag is cleared even without a menu item, so a progress start that was waiting is
        // dropped as well.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressRunning = false;
    }

    /**
     * Starts blinking the time display.
     */
    private void startBlinking() {
        // The running flag stops repeated calls from posting the runnable more than once.
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops blinking the time display and leaves it visible.
     */
    private void stopBlinking() {
        // The time is forced visible after removing the callbacks, because the last tick may have
        // left it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            TitleBlinker blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service. If the service
     * plays a playlist with the same content, the track it plays stays the
     * current track.
     *
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when there is both a service and a new list. If the service holds a playlist
        // that is not the activity's current list but has the same content as the new one, the new
        // list takes over the service's current track. The new list then copies the service state
        // and is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                // The receivers pass the activity's own list here. This branch therefore runs only
                // when the service holds a different list object.
                if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item the service
                    // plays. Otherwise the loops search the new list: first for an equal item,
                    // then for the same URI ignoring case. Example: index 4 now holding another
                    // track leads to a search for the playing item.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(audioServicePlaylist.get(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem previousItem = audioService.getCurrentItem();
                        trackIndex = -1;

                        if (previousItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (previousItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            /* Fall back to comparing the URIs. */
                            if (trackIndex == -1) {
                                String sourceUri = previousItem.uri;
                                if (newPlaylist.items != null && sourceUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (sourceUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index still at -1 because nothing matched is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Reached when the service's list is the activity's list or has the same content
                // as the new one; the new list then takes the service's playback state.
                newPlaylist.state = audioService.getState();
            }

            // A service with no playlist at all receives the new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Update the music controls based on the state of the audio service
     * and the playlist of this activity.
     */
    private void syncPlaybackUi() {
        // Does nothing unless the service plays this activity's list. The title is fetched only
        // while trackTitleView is null, which onStop() and playTrack() arrange, so titles set by
        // broadcasts are not overwritten on every call.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                final String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);

                // Starts the one-second progress updater while the service is playing.
                if (audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // The pause button shows while playing, the play button otherwise.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Save the playlist to a JSON-formatted playlist file.
     */
    private void savePlaylist() {
        // Only the file name goes in the intent. The playlist itself goes through the manager's
        // static current playlist, set just before the service starts.
        String actionString = "com.selberia.radiokediri.Radio168303.PlaylistManager.action.SAVE";
        Intent intent = new Intent(actionString, null,
                this, Radio168303_PlaylistManager.class);
        intent.putExtra("com.selberia.radiokediri.PlaylistManager.extra.FILENAME", "Radio168303_playlist.json");

        Radio168303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int itemIndex) {
        // Group ids pick the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
        // the item id carries the track index that onContextItemSelected() reads back.
        if (this.playlist == null) {
            return;
        }

        if (this.playlist.isValidIndex(itemIndex)) {
            AudioItem contextItem = this.playlist.get(itemIndex);

            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same check that setSystemSound()
            // makes.
            if (ringtoneAllowed) {
                if (hasPhone()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168303_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        // onCreate() searches the same array for this class to set activityClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings(). The result code
        // is ignored; canWriteSettings() decides. If the setting was granted and a request is
        // pending, the flow continues to the storage permission for the same code and item;
        // otherwise the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1) {
                        if (pendingItemId != -1) {
                            requestStoragePermission(permissionRequestCode,
                                    pendingItemId);
                        }
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemId = -1;
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Copied into a local variable so every check and use below sees the same value.
        AudioService audioService = this.audioService;

        final int viewId = view.getId();

        // Play hands this activity's list to the service and starts at the list's current index,
        // or 0 without a list. Without a service nothing happens.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());

                int value = 0;
                if (this.playlist != null) {
                    value = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.selberia.radiokediri.extra.TRACK_INDEX", value);
                intent.putExtra("com.selberia.radiokediri.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }

            return;
        }

        // Pause and stop only send the service's own action to its class, and only when a service
        // is bound.
        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        // While the service plays this list, the previous action goes to the service. Otherwise
        // only the list's own current index moves back and the adapter redraws; nothing plays.
        if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            return;
        }

        // Mirrors previous: the next action goes to the service, or the local list calls
        // next(MANUAL).
        if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            return;
        }

        // The toggle reads the mode through currentPlaylistMode(), so it flips the stored mode
        // even if the list currently holds another one.
        if (viewId == R.id.indicator_shuffle) {
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

            return;
        }

        if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

            return;
        }
    }

    /**
     * Process a context menu item selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackContextMenu(); -1 goes to the
        // superclass. The group id then picks the action.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:     // Set Ringtone.
                if (ringtoneAllowed) {
                    // For ringtone, notification and alarm alike: with write-settings allowed, the
                    // flow goes straight to the storage permission. Otherwise the settings screen
                    // comes first and onActivityResult() resumes the flow.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }

                break;
            case 2:     // Set Notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }

                break;
            case 3:     // Set Alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }

                break;
            case 4:     // Share.
                if (shareAllowed) {
                    Intent intent = null;

                    // Share text comes from buildListeningText(); if it is empty, the activity's
                    // name is used in the listening_to format instead.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.get(itemIndex);

                        if (shareItem != null) {
                            String listeningTo = buildListeningText(shareItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        ActivityNames.getName(this, activityClassIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast toast =
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast =
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case 6:     // Track Info.
                if (this.playlist != null) {
                    final AudioItem infoItem =
                            this.playlist.get(itemIndex);

                    if (infoItem != null) {
                        /* onPrepareDialog() starts the task that fetches the information. */
                        trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }

                break;
            case 11:    // Download and play.
                if (this.playlist != null) {
                    final AudioItem targetItem = this.playlist.get(itemIndex);

                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (targetItem != null &&
                            targetItem.isDownloadable() && !targetItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        final int requestCode = RequestCodes.next();

                        Playlist targetPlaylist = this.playlist;
                        String targetTitle = targetItem.title;
                        Intent playIntent =
                                new Intent("com.selberia.radiokediri.audio.action.PLAY", null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra("com.selberia.radiokediri.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.selberia.radiokediri.extra.PLAYER_TYPE", 3);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.selberia.radiokediri.extra.PLAYLIST_ID",
                                    targetPlaylist.id);
                        }
                        playIntent.putExtra("com.selberia.radiokediri.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio168303_PlaylistManager.getPrefix());

                        if (targetTitle != null && !targetTitle.isEmpty()) {
                            playIntent.putExtra("com.selberia.radiokediri.extra.TITLE", targetTitle);
                        }

                        Intent loadIntent =
                                Radio168303_PlaylistManager.createLoadIntent(this, "Radio168303_playlist.json");
                        playIntent.putExtra("com.selberia.radiokediri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));

                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix, an optional title and a PendingIntent that loads the
                        // JSON playlist. It is wrapped as the autoplay PendingIntent for the
                        // download.
                        PendingIntent intent =
                                PendingIntent.getService(this,
                                        requestCode, playIntent, 0);

                        if (intent != null) {
                            // A connected cache service is asked directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent starts the cache
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(targetItem.uri, false, true, intent);
                            } else {
                                String actionString = "com.selberia.radiokediri.AudioCache.action.DOWNLOAD";
                                Context appContext = getApplicationContext();
                                Class<?> serviceClass = AudioCacheService.class;
                                Intent downloadIntent = new Intent(actionString, null, appContext, serviceClass);
                                downloadIntent.putExtra("com.selberia.radiokediri.extra.FROM_URI", targetItem.uri);
                                downloadIntent.putExtra("com.selberia.radiokediri.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selberia.radiokediri.extra.AUTOPLAY_INTENT", intent);
                                this.startService(downloadIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }

                break;
            case 12:    // Download.
                if (this.playlist != null) {
                    AudioItem targetItem = this.playlist.get(itemIndex);

                    // Same split as download-and-play: requestDownload() on a connected service,
                    // or a DOWNLOAD intent with AUTOPLAY false.
                    if (targetItem != null && targetItem.isDownloadable() && !targetItem.type.isLiveStream()) {
                        final Intent intent;

                        if (this.audioCacheService == null) {
                            String actionString = "com.selberia.radiokediri.AudioCache.action.DOWNLOAD";
                            Context appContext = this.getApplicationContext();
                            Class<?> serviceClass = AudioCacheService.class;
                            intent = new Intent(actionString, null, appContext, serviceClass);
                            intent.putExtra("com.selberia.radiokediri.extra.FROM_URI", targetItem.uri);
                            intent.putExtra("com.selberia.radiokediri.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.requestDownload(targetItem.uri);
                        }
                    }
                }

                break;
            case 13:    // Cancel Download.
                // Cancel needs a connected cache service with a loaded map and a non-empty URI.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem targetItem = this.playlist.get(itemIndex);

                    if (targetItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String fromUri = targetItem.uri;

                        if (cacheService.currentMap != null &&
                                fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status itemStatus = cacheService.currentMap.getStatus(fromUri);

                            // Only a QUEUED or DOWNLOADING item is cancelled. The CANCEL intent
                            // goes to FileDownloader with the URI, the current time and the
                            // current cache key.
                            if (itemStatus == CacheItem.Status.QUEUED ||
                                    itemStatus == CacheItem.Status.DOWNLOADING) {
                                String actionString =
                                        "com.selberia.radiokediri.FileDownloader.action.CANCEL";
                                Context appContext = cacheService.getApplicationContext();
                                Class<?> downloaderClass = FileDownloader.class;
                                Intent intent =
                                        new Intent(actionString, null, appContext,
                                                downloaderClass);
                                intent.putExtra("com.selberia.radiokediri.extra.FROM_URI", fromUri);
                                intent.putExtra("com.selberia.radiokediri.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.selberia.radiokediri.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentKey);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }

                break;
            // Groups 14 and 15 both play the track.
            case 14:    // Play.
            case 15:
                playTrack(itemIndex);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause.
                // Only if the item is the current track of the playing playlist.
                if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrent(itemIndex)) {
                    // Auto-play is cleared before the pause, and before the stop in the next case.
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 17:    // Stop.
                // Only if the item is the current track of the playing playlist.
                if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrent(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 18:    // Reset the current track and the item's cache priority.
                if (this.audioService != null && this.playlist != null) {
                    boolean needRefresh = false;

                    // For the item the service is playing, the service is reset as well. In both
                    // branches the cache priority drops to 0 when the cache service is connected,
                    // and the list redraws after any change.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrent(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPriority(this.playlist.getUri(itemIndex), 0);
                        }

                        needRefresh = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPriority(this.playlist.getUri(itemIndex), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19:    // Delete.
                if (this.playlist != null) {
                    AudioItem targetItem =
                            this.playlist.get(itemIndex);

                    // Deletion goes through the connected cache service, or through a DELETE
                    // intent carrying the URI when it is not bound.
                    if (targetItem != null) {
                        if (this.audioCacheService == null) {
                            String actionString = "com.selberia.radiokediri.AudioCache.action.DELETE";
                            Context appContext = this.getApplicationContext();
                            Class<?> serviceClass = AudioCacheService.class;
                            Intent intent = new Intent(actionString, null, appContext, serviceClass);
                            intent.putExtra("com.selberia.radiokediri.extra.FROM_URI", targetItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteCached(targetItem.uri);
                        }
                    }
                }

                break;
            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its conditions stopped it from acting.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Must exist before onStart() registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio168303_activity_title);

        /* This inflates the music controls. */
        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The stub becomes the radio_controls layout; if inflation returns null, the stub is
            // hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all send their clicks to onClick().
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.recyclerView =
                findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when items change. The layout
        // manager is kept for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        /* Find this activity in the class hierarchy. */
        if (activityClassIndex == -1) {
            // Entries in the array are class names without the package. For example, "Radio168303"
            // matches "com.selberia.radiokediri.Radio168303".
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packageName = getPackageName();

            String classNamePrefix = packageName + ".";

            int i;
            int count = classNames.length;

            for (i = 0; i < count; i++) {
                String classNameItem = classNamePrefix + classNames[i];
                if (thisClassName.equals(classNameItem)) {
                    break;
                }
            }

            // The loop leaves i at the matching entry, or at count when nothing matches, which
            // gives -1.
            if (i == count) {
                activityClassIndex = -1;
            } else {
                activityClassIndex = i;
            }
        }

        boolean trackInfoPending = false;

        // Restores the track-info fields, status title, refresh flags and expandability that
        // onSaveInstanceState() wrote under the same keys.
        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            // Set when the track information dialog was showing or a fetch was pending. Either case
            // forces an immediate reload below.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstance.getString("LastBad7Html");
            trackInfoItem =
                    savedInstance.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was under way. It counts as pending, which makes the
            // playlist reload without an age limit.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before the service connects.
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning =
                    savedInstance.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstance.getBoolean("PlaylistIsExpandable");
        }

        /* The intent may ask for a track to be played automatically. */
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra leaves -1, meaning no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play is off at creation; only the intent's track index can request playback
        // here.
        autoPlayPending = false;

        // When the manager is idle, an expandable list loads from its JSON file and shows when
        // PLAYLIST_LOADED arrives. Any other list is built from resources and shown now. While the
        // manager is busy, only the flags are set.
        if (!Radio168303_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;

                /* Load the JSON playlist file if it is older than a day, or
                 * always while track information is shown or fetched.
                 */
                loadPlaylist((this.showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio168303/radio_playlist_0";
                // Modes, type and owner are set on the loaded builder the same way
                // loadExpandedPlaylist() sets them.
                Playlist.PlaylistExpander loaded = expander.load(this);
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = currentPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; on a fresh start they come from
            // Playlist.isExpandable().
            if (savedInstance == null) {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }

            // An expansion already running shows its progress in the refresh item.
            if (Radio168303_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded once, at creation.
        final Display windowDisplay = windowManager.getDefaultDisplay();
        if (windowDisplay != null) {
            rotation = windowDisplay.getRotation();
        }

        // Colors the controls with the toolbar theme until onToolbarSwatchReady() supplies a
        // color.
        applyToolbarColor(-1);
    }

    /**
     * This method creates the track information dialog (2) and the
     * progress dialog shown while fetching the information (3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                // The progress dialog has no buttons. Back-press cancels it, and with a task
                // running the listener cancels the task and removes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Removing dialog 3 makes the next showDialog(3) create it again before
                        // onPrepareDialog() starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                AlertDialog.Builder builder;
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog() and
                // onSaveInstanceState() can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so the saved state no
                                // longer counts the dialog as showing.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either pinned to the toolbar with its icon or removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                // Share stays on the toolbar.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. Its reference lets
        // showRefreshAction() and hideRefreshAction() swap the progress view, and a waiting
        // progress start is applied here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            /* If the refresh progress needs to start, do it now. */
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad once delayed ad loading is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into contentAdLayout again, as onCreate() does.
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Cancels a running information fetch, then drops the item and service references before
        // the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then expands the playlist again from
            // resources; the file-loaded list is replaced when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveScrollPosition();
                loadExpandedPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Shuffle changes leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when there is a playlist.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, whichever playlist it plays, skipping
                // the no_track placeholder, plus the URI for URL items. Without a track it uses
                // the list's current item, and then the activity name.
                String listeningTo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            ActivityNames.getName(this, activityClassIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items, and the shuffle items, continue to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields each time it shows. Each section's
        // heading, line and text appear only when that field is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.
                        findViewById(R.id.title_text);
                if (textView != null) {
                    String titleString;

                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleString = trackInfoTitle;
                    } else {
                        titleString = getString(R.string.track_has_no_title);
                    }

                    textView.setText(titleString);
                }

                // The artist section is shown or hidden as a whole.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album, year, Shoutcast and description follow the same show-or-hide pattern as
                // artist.
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descrHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descrLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descrTextView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descrHeadingView != null) {
                        descrHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descrLineView != null) {
                        descrLineView.setVisibility(View.VISIBLE);
                    }

                    if (descrTextView != null) {
                        descrTextView.setText(trackInfoDescription);
                        descrTextView.setVisibility(View.VISIBLE);

                        // Posting the scroll to the view defers it to a later pass of the main
                        // loop, after the new text has been set. The saved offset then applies to
                        // the laid-out text.
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descrHeadingView != null) {
                        descrHeadingView.setVisibility(View.GONE);
                    }

                    if (descrLineView != null) {
                        descrLineView.setVisibility(View.GONE);
                    }

                    if (descrTextView != null) {
                        descrTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Dialog 3 starts the fetch for trackInfoItem. Live streams query Shoutcast unless
            // their URI failed last time, assets are read through an AssetFileDescriptor, and
            // other items use RemoteTrackInfoTask. Every path with an item ends in
            // showTrackInfo(), which replaces this dialog.
            if (id == 3) {
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // A live stream whose URI failed last time skips the request and shows empty
                    // metadata at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.trackInfoItem = item;

                            UrlRequestListener listener = new UrlRequestListener() {
                                @Override
                                public void onSuccess(String html, StationMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    // A failed live-stream request records the URI, so the next
                                    // request for it skips the network.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StationMetadata.empty());
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            this.trackInfoTask = task;
                            // The task is stored so that the progress dialog's cancel and
                            // onDestroy() can cancel it.
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StationMetadata.empty());
                        }
                    } else {
                        this.trackInfoItem = item;

                        UrlRequestListener listener = new UrlRequestListener() {
                            @Override
                            public void onSuccess(String html, StationMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String errorMessage) {
                                showTrackInfo(item, StationMetadata.empty());
                            }
                        };

                        // Asset items are read locally; every other non-live item goes through
                        // RemoteTrackInfoTask with its URI.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task =
                                    new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileName = item.uri;
                                // Asset paths get the playlist folder in front when one is set.
                                // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the information is shown without
                                // metadata and the fetch state is cleared.
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                // Posted like the other exits, so the dialog change runs after
                                // onPrepareDialog() returns.
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StationMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item, the progress dialog is only removed, again after this
                    // method returns.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the ones requestStoragePermission() uses. A grant sets the sound for
        // pendingItemId; a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemId,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemId,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemId,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending request is cleared whatever the result, and for unknown codes too.
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Called on returning to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable list is refreshed from the status the manager recorded.
        // EXPANDED expands again, SAVED reloads the file, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();

            // The status is read from the manager, not from this activity's fields.
            PlaylistStatus playlistStatus = Radio168303_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    // The same one-day age limit that onCreate() uses.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item. onCreate() treats it as pending and reloads
        // the playlist at once.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows. Otherwise no
        // TrackInfoScrollY is written, and onCreate() restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // These flags let onCreate() restore the refresh item and its progress after recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to the audio service. */
        if (!serviceBound && !bindRequested) {
            // bindRequested stops a second bind while one is pending. onStop() clears it only if
            // the bind had completed.
            bindRequested = true;
            String actionString = "com.selberia.radiokediri.audio.action.START";
            Intent intent = new Intent(actionString, null, this, AudioService.class);
            intent.putExtra("com.selberia.radiokediri.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Bind to the audio cache service. */
        if (!cacheBound) {
            // Bound whenever the cache service is not connected; onStop() unbinds it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Takes state, now-playing text, position, track and error broadcasts. Each receiver
            // is created and registered once per start, and removed again in onStop().
            IntentFilter audioFilter =
                    new IntentFilter("com.selberia.radiokediri.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.selberia.radiokediri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.selberia.radiokediri.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.selberia.radiokediri.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.selberia.radiokediri.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Takes the ringtone service's RINGTONE_SET and ERROR actions.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.selberia.radiokediri.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selberia.radiokediri.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Takes the manager's loaded, not-loaded, saved, expanded and error actions.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        /* Set the UI widget content if the user is listening to this playlist. */
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist, unbinds the audio service and
     * unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop, unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable) {
            if (!Radio168303_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling and clearing the sync task lets the next start run a fresh one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Disconnect the audio service. */
        if (serviceBound) {
            // Both flags are reset so that the next onStart() binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title and seek bar views makes syncPlaybackUi() fetch the title
        // again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        /* Hide the refresh progress if it is showing. */
        hideRefreshAction();
    }

    /**
     * Colors the music controls with the toolbar swatches.
     *
     * @param darkSwatch    The background color, or -1 to keep it.
     * @param customOverlay The color of the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int darkSwatch,
                                        int customOverlay) {
        // A value of -1 keeps the current background.
        if (darkSwatch != -1) {
            this.toolbarSwatch = darkSwatch;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatch);
            }
        }

        // The overlay color goes to applyToolbarColor(), where -1 means the theme's color.
        applyToolbarColor(customOverlay);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This receiver listens for messages from the ringtone setting service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.selberia.radiokediri.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.selberia.radiokediri.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * This receiver listens for messages from the playlist manager
     * and takes whatever action is needed.
     *
     * @see #playlistReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // PLAYLIST_LOADED adopts the manager's list. PLAYLIST_NOT_LOADED falls back to
            // expansion, PLAYLIST_EXPANDED adopts the expanded list, and ERROR may hide the
            // progress. PLAYLIST_SAVED needs no action.
            if ("com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                /* Hand the new playlist to the service unless it plays another one. */
                boolean updateService = true;
                // The service is updated only if it has no playlist or plays one with the same
                // content. A service busy with another playlist keeps it. The test runs before
                // playlist is replaced, so it compares with the old list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentPlaylistMode();

                // The list comes from the manager's static current playlist; a null result leaves
                // the activity unchanged.
                Playlist internalPlaylist =
                        Radio168303_PlaylistManager.getCurrentPlaylist();

                if (internalPlaylist != null) {
                    playlist = internalPlaylist;
                    // Every loaded list gets repeat OFF and the shuffle mode from
                    // currentPlaylistMode().
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // The service's current track is moved onto the new list before the adapter
                    // shows it and before it is saved.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // updateService was decided before the list was replaced.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // Resumes blinking when the service is paused on the newly adopted list.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else {
                if ("com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(intentAction)) {
                    // A list that could not be loaded is built again from the resource arrays.
                    loadExpandedPlaylist();
                } else {
                    if ("com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(intentAction)) {
                        // Same adoption as PLAYLIST_LOADED, but without saving here, since the
                        // expand request already asked the manager to save, and without the
                        // control refresh.
                        boolean updateService = true;
                        if (audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSameAs(playlist)) {
                            updateService = false;
                        }

                        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode newShuffleMode = currentPlaylistMode();

                        Playlist internalPlaylist =
                                Radio168303_PlaylistManager.getCurrentPlaylist();

                        if (internalPlaylist != null) {
                            playlist = internalPlaylist;
                            playlist.repeatMode = newRepeatMode;
                            playlist.shuffleMode = newShuffleMode;

                            syncServicePlaylist(playlist);

                            refreshList();

                            if (updateService) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }

                        // The refresh progress hides even when no list arrived.
                        hideRefreshAction();
                    } else {
                        // Only ERROR reaches the status check. An ERROR_EXPANDING status hides the
                        // refresh progress; other statuses are ignored.
                        if (!"com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(intentAction)
                                && "com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast.ERROR"
                                .equals(intentAction)) {
                            String playlistStatusName =
                                    intent.getStringExtra("com.selberia.radiokediri.PlaylistManager.extra.STATUS");

                            if (playlistStatusName != null) {
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                                switch (playlistStatus) {
                                    case ERROR_EXPANDING:
                                        hideRefreshAction();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This receiver is meant for messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This receiver handles the messages from the audio service while it
     * plays this activity's playlist.
     *
     * @see #audioReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context audioContext, Intent intent) {
            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback started by another activity leaves these controls alone.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.selberia.radiokediri.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selberia.radiokediri.extra.STATE");

                // valueOf() needs a STATE extra that names a State constant.
                AudioService.State audioState =
                        AudioService.State.valueOf(stateString);
                switch (audioState) {
                    // Preparing shows the new title, the pause button, a steady time display and
                    // zeroed progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    // Stopped zeroes the seek bar, looking it up by id if needed, and the time,
                    // then shows the play button and stops blinking.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControls(false);

                        stopBlinking();

                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing starts the progress updater through syncPlaybackUi(), shows the
                    // pause button and stops blinking.
                    case Playing:
                        syncPlaybackUi();

                        updateControls(true);

                        stopBlinking();

                        break;
                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updateControls(false);

                        startBlinking();

                        break;
                    default:
                        break;
                }

                // The adapter redraws after every state change so its rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Position updates set the seek bar and time from SEEK_POSITION, which defaults to
                // 0.
                if ("com.selberia.radiokediri.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selberia.radiokediri.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.selberia.radiokediri.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.selberia.radiokediri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String trackTitle =
                                intent.getStringExtra("com.selberia.radiokediri.extra.NOW_PLAYING_TEXT");

                        final String shownTitle;
                        // An empty text shows no_track. While the service is stopped, a real title
                        // is blanked unless the shown title is already no_track. Example: stopped,
                        // status "Song", new text "Next" shows "".
                        if (trackTitle == null || trackTitle.length() == 0) {
                            shownTitle = getString(R.string.no_track);
                        } else {
                            // A non-empty text while the service is not stopped is shown as it is.
                            if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }

                            shownTitle = trackTitle;
                        }

                        setTrackTitle(shownTitle);
                    } else {
                        // TRACK_CHANGED has no handling here. ERROR replaces the title with its
                        // message, and a missing message leaves the title as it is.
                        if (!"com.selberia.radiokediri.broadcast.TRACK_CHANGED".equals(action)
                                && "com.selberia.radiokediri.broadcast.ERROR".equals(action)) {
                            /* Show the error in place of the track title. */
                            String message = intent.getStringExtra("com.selberia.radiokediri.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This inner class synchronizes the cache states of the playlist's
     * tracks with the cached files and the audio service state.
     *
     * @see AsyncTask
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync() before execute(). The task reads the activity's playlist and
         * services through it.
         */
        Radio168303 activity;

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the background pass changed a cache state and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Updates the cache states of the tracks.
         *
         * @return TRUE if any cache state was changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs on a background thread and changes states through the cache service. With a
            // bound audio service it also marks the playing item as PLAYING, STREAMING or PAUSED.
            // Without one it only reconciles retained and downloaded states with the files on
            // storage.
            Playlist playlist = activity.playlist;
            boolean result = false;

            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here, since only the existence of files is
                // tested.
                boolean isMounted = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Read once per pass. It decides whether queued items are requested again below.
                boolean autoDownloadOn = AutoDownload.isEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, isPlayingPlaylist is false, so no
                    // row gets a playing status.
                    boolean isPlayingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean isCurrentItem = false;

                            // Rows match the playing item by AudioItem.fileNameOf() of both URIs,
                            // ignoring case, rather than by the full URI.
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                String audioItemName =
                                        AudioItem.fileNameOf(audioItem.uri);

                                String currentItemName =
                                        AudioItem.fileNameOf(currentItem.uri);

                                isCurrentItem = audioItemName.equalsIgnoreCase(currentItemName);
                            }

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // A retained item whose file is gone, or whose storage is
                                // unavailable, loses retention. A DOWNLOADED item becomes retained
                                // if its file exists, and falls back to NONE otherwise.
                                if (cacheItem.retained) {
                                    if (!(isMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // Only DOWNLOADED items are checked among the items that are
                                    // not retained.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (isMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemRetained(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }

                                        result = true;
                                    }
                                }

                                CacheItem.Status cacheItemStatus = cacheItem.status;

                                // With auto-download on, queued items that are downloadable and
                                // not live are requested again. Otherwise an item still marked
                                // PLAYING or STREAMING that is not the current item of this list
                                // becomes STOPPED.
                                if (autoDownloadOn && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else {
                                    if (cacheItemStatus == CacheItem.Status.PLAYING ||
                                            cacheItemStatus == CacheItem.Status.STREAMING) {
                                        if (!isPlayingPlaylist || !isCurrentItem) {
                                            /* The track no longer plays. */
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }

                            // The current item follows the service: PLAYING when playing without
                            // streaming, STREAMING when streaming, PAUSED when paused.
                            if (isPlayingPlaylist && isCurrentItem) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (!activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.PLAYING;
                                    } else {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // current item's status unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only storage consistency is checked, using the same
                    // rules as above; result turns true for each item that changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.retained) {
                                    if (isMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemRetained(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }
    }
}
