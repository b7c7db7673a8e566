package com.garmevan.cakmade;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from an asset track; the callback gets null when the asset
 * cannot be read. The descriptor is closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final InfoCallback callback;
    private TrackInfo trackInfo;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void load(AssetFileDescriptor assetFd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can span more than this asset, so only its offset and length are
            // given to the retriever.
            retriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(),
                    assetFd.getLength());
            trackInfo = readTags(retriever);
        } catch (RuntimeException e) {
            trackInfo = null;
        } finally {
            try {
                // Runs on every path. The retriever is released before the descriptor is closed.
                retriever.release();
                assetFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void deliver() {
        // Passes null when load failed.
        callback.onInfoReady(trackInfo);
    }
}
