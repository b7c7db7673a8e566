package com.garmevan.cakmade;

/**
 * What the audio cache offers to its users.
 */
public interface AudioCacheApi {

    /**
     * Receives the state changes of cached items
     */
    interface StatusListener {
        /**
         * The key is the item's uri, as the cache map uses it.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    /**
     * Gets the directory that holds the downloaded files
     * @return          directory path
     */
    String getCacheDirectory();
}
