package com.fenlatix.btslyricswallpaper;

/**
 * What a track-info lookup found. A live stream fills the server's status and listener figures
 * (from its SHOUTcast 7.html page); a file or asset fills the embedded tags.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata(null, null, null, null);

    /** 0 when the stream's source is offline, any other value when it is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String songTitle;
    /** Embedded tags of a file or asset; null where the track has none. */
    final String album;
    final String artist;
    final String year;

    TrackMetadata(String songTitle, String album, String artist, String year) {
        this.songTitle = (songTitle != null) ? songTitle : "";
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** The one instance that stands for "no metadata"; callers compare against it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The stream's current song or the embedded title; never null, empty when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
