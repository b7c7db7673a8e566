package com.garmevan.cakmade;

import java.io.Serializable;

/**
 * One entry of the audio cache: the state of a uri's download, whether it is pinned, the name of
 * its file in the cache directory and the stored playback position.
 */
public class CacheItem implements Serializable {
    /**
     * Changing this makes items serialized under the old value fail to read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * States of a cached item, from its download to its playback
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    //True when the downloaded file is kept
    public boolean pinned;
    //File name of the download, relative to the cache directory
    public String cachePath = "";
    //Current state
    public CacheState state = CacheState.NONE;
    //Stored playback position, in percent
    public int progress;

    /**
     * Gets an item that is in no cache
     * @return          empty item
     */
    public static CacheItem empty() {
        // A new item: NONE, not pinned, an empty cachePath and progress 0.
        return new CacheItem();
    }
}
