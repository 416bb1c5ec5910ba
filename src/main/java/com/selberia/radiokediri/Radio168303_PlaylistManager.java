/*
 * Loads, expands and saves one playlist request at a time on the IntentService worker thread, and
 * reports each outcome as a LocalBroadcastManager broadcast. onHandleIntent dispatches on the
 * action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from currentPlaylist with a
 * PlaylistExpander, and SAVE, or EXPAND with saving requested, ends in savePlaylist. The playlist
 * in use is kept in the static currentPlaylist, which a successful LOAD or EXPAND replaces and
 * SAVE writes out. Every status change goes through setStatus, which also stores it in
 * SharedPreferences so the static checks can read it from any context. CANCEL is handled in
 * onStartCommand on the caller's thread by setting flags that the worker thread checks.
 */
package com.selberia.radiokediri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Diese Datei beinhaltet eine Implementierung eines Dienstes zur Verwaltung von Playlisten.
 *
 * Mit dem Dienst lassen sich über diverse Intents die Funktionen des Dienstes aufrufen.
 *
 * Aktionen werden über Broadcast-Messages signalisiert.
 */
public class Radio168303_PlaylistManager extends IntentService {

    // Playlist-Preferences
    private static final String PREFS_NAME = "com.selberia.radiokediri.Radio168303.PlaylistManager";
    /**
     * Preference key under which setStatus stores the PlaylistStatus constant name and readStatus
     * reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    // Prefix für Broadcast-Messages
    private static final String BCAST_MSG_PREFIX = "com.selberia.radiokediri.Radio168303.PlaylistManager.broadcast";
    // Parameter für die Intents und Broadcasts
    public static final String EXTRA_PREFIX = "com.selberia.radiokediri.PlaylistManager.extra";
    /**
     * Resource ids of the four string arrays read by EXPAND; each defaults to 0 when the extra is
     * missing.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts, taken from the status
     * field at sending time.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    /**
     * Freshness limit for LOAD in milliseconds; 0 or less turns the age check off, and a missing
     * extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    // Actions für die Intents
    private static final String ACTION_LOAD = "com.selberia.radiokediri.Radio168303.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selberia.radiokediri.Radio168303.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selberia.radiokediri.Radio168303.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued; onHandleIntent treats it as a no-op.
     */
    private static final String ACTION_CANCEL = "com.selberia.radiokediri.Radio168303.PlaylistManager.action.CANCEL";
    // Broadcast-Messages des Dienstes
    private static final String BCAST_PLAYLIST_LOADED = BCAST_MSG_PREFIX + ".PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = BCAST_MSG_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = BCAST_MSG_PREFIX + ".PLAYLIST_SAVED";
    /**
     * Sent when LOAD ends without a playlist, for example when the file is missing, stale or
     * unreadable, together with the status that says why.
     */
    private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_MSG_PREFIX + ".PLAYLIST_NOT_LOADED";
    /**
     * Sent for failures and cancellations; receivers tell these apart by EXTRA_STATUS.
     */
    private static final String BCAST_ERROR = BCAST_MSG_PREFIX + ".ERROR";
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast read it, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file operation of the current request, kept in a field so that onStartCommand and
     * onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio168303_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Radio168303_PlaylistManager");
    }

    // Helfer-Funktionen

    /**
     * Erzeugt einen LOAD-Intent für den Dienst.
     *
     * @param filename Datei, in welcher Playlistdaten gespeichert sind.
     * @return Der neue Intent für den Dienst.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio168303_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 switches off the age check in loadPlaylist, so the file is used however old
        // it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Versucht, die im angegebenen Dateinamen gespeicherte Playlist zu laden.
     *
     * @param filename           Name der zu ladenden Playlist.
     * @param maxAgeMilliseconds Maximal tolerierte Dauer in ms, um die die Playlist-Datei älter sein darf, bevor die Daten als nicht mehr frisch erachtet werden. O bedeutet, dass die Daten immer geladen werden.
     * @return Die geladene Playlist oder null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist p = null;
        // A new PlaylistFile for each call, stored in the field so that a cancel request reaches
        // exactly this load.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // towards the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the load was cancelled or ended FAILED without an exception, p stays null and
                // the status is left as LOADING, which the caller passes on in its not-loaded
                // broadcast.
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    // Example: now 100000, lastLoaded 40000 gives age 60000; with a limit of 50000
                    // the playlist counts as stale and is not returned.
                    long age = now - playlistFile.lastLoaded;
                    // A negative age, meaning a load time later than now, is treated as stale as
                    // well.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        // Playlist ggf. nicht mehr aktuell: Als veraltet markieren
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch creates a playlist; it sets FRESH and notifies
                        // AudioService before returning p to onHandleIntent.
                        p = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status, so other components can query it without a running service;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // The stored string must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other value.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        // Equal to PREFS_NAME followed by a dot.
        return "com.selberia.radiokediri.Radio168303.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components replace the playlist that later EXPAND and SAVE requests work on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING, which onDestroy checks so that it
            // leaves this write alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                // The status is stored before the broadcast, so receivers that call readStatus
                // already see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments and after an IOException; a null filename is left out of
        // the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every change is persisted, so the static checks below and readStatus reflect the latest
        // step even after the service has stopped.
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows setStatus.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it is now, so every caller sets the failure status before
        // calling this method.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    // Getter

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Überprüfungen

    static boolean isExpanding(ContextWrapper context) {
        // Like the two checks below, this uses the persisted status rather than the instance
        // field, so it can be called without the service instance.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Falls der Dienst mitten in einer Operation beendet wird, werden laufende Dateioperationen abgebrochen, sofern nicht gerade gespeichert wird, und eine laufende Expansion ebenfalls
        if (!(status == PlaylistStatus.SAVING)) {
            if (playlistFile != null) {
                // Only PENDING or RUNNING operations are marked; finished, failed or already
                // cancelled ones keep their state.
                if ((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING)
                        || (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
                    || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
                // The expander is cancelled even while saving, because that exception applies only
                // to file operations.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that omit the extra get a one-day limit; createLoadIntent always sends 0
                // instead.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Existiert die Datei nicht oder kann sie nicht geladen werden, wird null zurückgegeben, ansonsten die Playlist
                Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
                // Any of three signals counts: the service flag, a cancelled file load, or a
                // cancelled expander.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // At this point the status is NOT_FOUND, ERROR_LOADING, STALE, or still
                    // LOADING after a failed load that raised no exception.
                    if (p == null) {
                        Intent i = new Intent();
                        i.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without
                // one it fails at once.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                // The original id is captured, so error broadcasts name the playlist that was
                // meant to be expanded.
                String currentPlaylistId = playlist.id;
                // All four ids must name string-array resources, because getStringArray throws
                // Resources.NotFoundException for the default 0.
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True when the flag is set and the filename is not empty; a missing filename
                // gives null, which passes this test and then makes savePlaylist report
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Cancellation is checked once before the resources are read; later cancellation
                // is detected through the expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesArrayId);
                            String[] titles = res.getStringArray(titlesArrayId);
                            String[] descriptions = res.getStringArray(descriptionsArrayId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayId);
                            // Directory and metadata of the current playlist are copied onto the
                            // expander before it runs.
                            playlistExpander.dirPath = playlist.dirPath;
                            playlistExpander.owner = playlist.owner;
                            playlistExpander.tag = playlist.tag;
                            playlistExpander.label = playlist.label;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a playlist built by a cancelled
                // expander is never published.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast goes out and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction(BCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the expanded broadcast and reports its own outcome as
                    // PLAYLIST_SAVED or an error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored at once, so onDestroy and isSavingOrExpanding treat the request
                // as a save before savePlaylist starts.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Der Abbruch wird bereits in onStartCommand behandelt
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Es gibt nur einen Intent, mit dem laufende Tasks abgebrochen werden können
        if (intent != null) {
            // Runs on the calling thread while the worker may be busy, so cancellation takes
            // effect without waiting in the queue.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    // Sets the state directly, so the running file operation sees it as cancelled.
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // pending or running work.
                stopSelf();
            }
        }
        // The superclass still queues every intent, so CANCEL also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
