package com.garmevan.cakmade;

/**
 * Receives the tags an AssetMetadataTask or FileMetadataTask read, on the main thread.
 */
public interface InfoCallback {
    /** trackInfo is null when the file could not be read. */
    void onInfoReady(TrackInfo trackInfo);
}
