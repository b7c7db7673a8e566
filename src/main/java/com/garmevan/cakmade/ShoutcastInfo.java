package com.garmevan.cakmade;

/**
 * What a SHOUTcast server's /7.html page tells about a live stream: server status, listener
 * counts, bitrate and the song playing now. none() is the shared instance for "no stream
 * metadata"; callers compare it by reference.
 */
public class ShoutcastInfo {
    /**
     * Every field is 0 and the title "", so serverStatus reads as offline; a parsed page holding
     * the same values is still not none(), because callers compare by reference.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the server reports no source; anything else means online. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle() never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    public static ShoutcastInfo none() {
        return NONE;
    }

    /** The current song's title, never null ("" when the server names none). */
    public String getSongTitle() {
        return songTitle;
    }
}
