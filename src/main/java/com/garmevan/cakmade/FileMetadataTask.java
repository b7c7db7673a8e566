package com.garmevan.cakmade;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from a track given by file path or http(s) URL; the callback
 * gets null when it cannot be read.
 */
public class FileMetadataTask extends MetadataTask<String> {
    private final InfoCallback callback;
    /**
     * Set in load on the background thread and read in deliver after it.
     */
    private TrackInfo trackInfo;

    public FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void load(String pathOrUrl) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network addresses use the overload with request headers; anything else is read as a
            // local path.
            if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
                retriever.setDataSource(pathOrUrl, new HashMap<String, String>());
            } else {
                retriever.setDataSource(pathOrUrl);
            }
            trackInfo = readTags(retriever);
        } catch (RuntimeException e) {
            trackInfo = null;
        } finally {
            try {
                // Released whether or not reading worked; release() declares IOException.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void deliver() {
        callback.onInfoReady(trackInfo);
    }
}
