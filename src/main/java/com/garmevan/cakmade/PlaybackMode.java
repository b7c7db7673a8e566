package com.garmevan.cakmade;

/**
 * How the screens play their tracks. Tracks are streamed (or played from the cache).
 */
public enum PlaybackMode {
    /**
     * The only mode; playing from the cache falls under it too.
     */
    STREAM
}
