package com.garmevan.cakmade;

/**
 * The tags read from a track's file: artist, album and year ("" for a missing tag).
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        // Null tags become "", so callers need no null checks.
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }
}
