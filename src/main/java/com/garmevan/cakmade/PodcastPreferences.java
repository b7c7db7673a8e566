package com.garmevan.cakmade;

import android.content.Context;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private PodcastPreferences() {
    }

    /** The app has one playback mode: tracks are streamed. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
