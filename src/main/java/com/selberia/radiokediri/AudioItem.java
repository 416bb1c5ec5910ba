/*
 * Describes a playable track by URI, title, description and type, with artist, album and year
 * filled in afterwards. The URI decides where the track comes from: an http or https address is
 * fetched from the web, and anything else is read from the app's assets. Items travel between
 * components as parcels, and EMPTY is one shared instance standing for no track.
 */
package com.selberia.radiokediri;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream or an audio file.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The names are the values of the track types arrays.
     */
    public enum TrackType {
        LIVE_STREAM,
        AUDIO_FILE;

        /**
         * @return TRUE for a live stream, which has no end and can't be downloaded.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO_FILE);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return TRUE if both are null or equal.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * @return The last path segment of the URI, or "" if it has none.
     */
    public static String fileNameOf(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * @return TRUE if the URI is a web address.
     */
    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return TRUE if the track is a file in the app's assets.
     */
    public boolean isAsset() {
        // Any other non-null URI, such as a bare a.mp3, counts as an asset. A null URI is neither
        // a web address nor an asset.
        return uri != null && !isUrl();
    }

    /**
     * @return TRUE for a web file that can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        // Web live streams are excluded, so only finite web files reach the cache. type must not
        // be null here.
        return isUrl() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part in equality, while hashCode uses only the URI, which equal items
        // always share.
        return type == other.type && equal(uri, other.uri) && equal(title, other.title)
                && equal(artist, other.artist) && equal(album, other.album)
                && equal(year, other.year) && equal(description, other.description);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel: uri, title and description
        // feed the constructor, then the type by name, then artist, album and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
