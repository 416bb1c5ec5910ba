/*
 * Playlist holds the tracks, the current index and the play modes, and next and previous move
 * through them. It can be built two ways: PlaylistExpander reads parallel resource arrays, and
 * PlaylistFile loads the JSON that an earlier save wrote, which the Playlist constructor turns
 * back into tracks. PlaylistFile and PlaylistExpander each keep a volatile state, so another
 * thread can mark them CANCELLED while they work and read the outcome afterwards. Their lastLoaded
 * time passes from the expander to the playlist, then through save and load.
 */
package com.selberia.radiokediri;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle mode and a repeat mode.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * Why the playlist moves to another track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * A single generator shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public String dirPath;
    public String owner;
    public String tag;
    public String label;
    public String folder;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public AudioService.State state = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The time the list was expanded from the track resources.
     */
    long lastLoaded;
    /**
     * -1 means no track is current.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that a playlist file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        // A missing key reads as null, matching save, which leaves null fields out of the JSON.
        id = json.optString("id", null);
        name = json.optString("name", null);
        dirPath = json.optString("dirPath", null);
        owner = json.optString("owner", null);
        tag = json.optString("tag", null);
        label = json.optString("label", null);
        folder = json.optString("folder", null);
        lastLoaded = file.lastLoaded;
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // valueOf throws IllegalArgumentException for a type name that is not a TrackType
            // constant, so one bad item stops the whole load.
            AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
                    o.optString("description"), AudioItem.TrackType.valueOf(o.optString("type")));
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            items.add(item);
        }
        int index = json.optInt("currentIndex", -1);
        // The saved index is kept only if it still points into the loaded items; otherwise no
        // track is current.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * @return TRUE if the app's list is loaded from and saved to a file and expanded from the
     * track resources by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The item at the index, or null for an invalid index.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is stored without a range check; getCurrentItem and isCurrent treat an
        // out-of-range index as no current track.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The range check stops a stale index, such as 3 after the list shrank to 2 items, from
        // marking a row.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Moves to the previous track, from the first one to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // Both 0 and -1 wrap to the last item; with 5 items, 0 goes to 4.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Moves to the next track as the shuffle and repeat modes say. A track that ends is repeated
     * under ONE_TRACK; the last track is followed by the first under ALL_TRACKS or when the user
     * asks for the next one.
     *
     * @return FALSE if there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one leaves the index unchanged and still reports a next track, so the same item
        // plays again; a MANUAL request skips this and moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from size - 1 slots and shifts draws at or above the current index up by one,
            // so the current track is never picked again: with 4 items and current 1, draws 0, 1
            // and 2 give 0, 2 and 3. Shuffle returns true under every repeat mode.
            int index = random.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the end of the list, a user's request or ALL_TRACKS wraps to the first track;
        // otherwise the list is finished and the index stays on the last track.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * @return TRUE if the other playlist has the same id and the same track URIs.
     */
    public boolean isSameAs(Playlist other) {
        // Only the id and the item URIs, in order, are compared; titles, modes and the current
        // index may differ.
        if (other == null || (id == null ? other.id != null : !id.equals(other.id))
                || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistFile {
        public enum FileState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so another thread can set CANCELLED while load runs, and the outcome is seen
         * across threads.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * The time the list was expanded, kept through save and load.
         */
        public long lastLoaded;
        /**
         * Set by load and read by the Playlist constructor that takes this file.
         */
        JSONObject json;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.lastLoaded = playlist.lastLoaded;
        }

        /**
         * Reads the file. Unreadable content ends FAILED.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            FileInputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked after each 8 KiB chunk; a cancelled load returns with
                // the state still CANCELLED and json not set.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong and getJSONArray throw when lastLoaded or items is missing or of the
                // wrong kind, so such a file ends FAILED just like malformed JSON.
                lastLoaded = json.getLong("lastLoaded");
                json.getJSONArray("items");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the constructor that takes a playlist; the no-argument one leaves playlist
            // null.
            state = FileState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // put drops the key for a null value, so unset fields are left out and load reads
                // them back as null.
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("dirPath", playlist.dirPath);
                o.put("owner", playlist.owner);
                o.put("tag", playlist.tag);
                o.put("label", playlist.label);
                o.put("folder", playlist.folder);
                // Taken from this file object, which copied it from the playlist on construction,
                // so a caller can change it before saving.
                o.put("lastLoaded", lastLoaded);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                // The state is set to FAILED first, and JSON errors are rethrown as IOException so
                // callers handle a single exception type.
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the track resources.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile, so cancel can be called from another thread while expand runs.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String id;
        public String name;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String dirPath;
        public String owner;
        public String tag;
        public String label;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Leaves every field unset; the context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of the arrays, which run in parallel.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // The arrays are read at the same index, so titles, descriptions and trackTypes need
            // at least as many entries as files; a cancel stops between items and keeps those
            // already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            if (!isCancelled()) {
                // A cancel during the loop leaves the state CANCELLED rather than DONE.
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * Expands the app's own track resources.
         */
        public PlaylistExpander load(Context context) {
            Resources res = context.getResources();
            return expand(res.getStringArray(R.array.Radio168303_track_files),
                    res.getStringArray(R.array.Radio168303_track_titles),
                    res.getStringArray(R.array.Radio168303_track_descriptions),
                    res.getStringArray(R.array.Radio168303_track_types));
        }

        /**
         * @return A new playlist of the tracks expanded so far, stamped with the time.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.dirPath = dirPath;
            // An explicit owner wins over the owner class name.
            playlist.owner = owner != null ? owner : ownerClassName;
            playlist.tag = tag;
            playlist.label = label;
            // The items are copied into the new playlist's own list, so later expand calls do not
            // add to it; its current index stays -1 and its folder is not set.
            playlist.items.addAll(items);
            playlist.lastLoaded = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
