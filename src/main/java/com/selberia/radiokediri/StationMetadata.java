/*
 * Holds one station status from a /7.html page: six numbers and a song title. parse builds it from
 * the page text, and empty hands out one shared instance for when nothing was found.
 */
package com.selberia.radiokediri;

/**
 * The status of a Shoutcast station, as its /7.html page reports it:
 * {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class StationMetadata {
    /**
     * Every call to empty returns this object, with all numbers 0 and an empty title.
     */
    private static final StationMetadata EMPTY = new StationMetadata("");

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    StationMetadata(String songTitle) {
        // A null title becomes empty, so songTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * @return The one instance that stands for "no metadata".
     */
    public static StationMetadata empty() {
        return EMPTY;
    }

    /**
     * @param html The body of a /7.html page; tags around the status line are dropped.
     * @return The parsed status, or null if the page holds no status line.
     */
    public static StationMetadata parse(String html) {
        // Tags are removed before splitting, and the limit of 7 keeps commas inside the title:
        // 12,1,30,500,20,128,Artist - Song, Live gives the title Artist - Song, Live.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StationMetadata metadata = new StationMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String songTitle() {
        return songTitle;
    }
}
