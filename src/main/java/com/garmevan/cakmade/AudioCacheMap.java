package com.garmevan.cakmade;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a least recently used map of uri to CacheItem. When it grows past its size the
 * eldest item is evicted and its file deleted; the result goes to the DeleteListener. The map is
 * Serializable, so the loader and the saver keep it in a file; the listeners are not kept. Its
 * methods are synchronized on the map, as the saver writes it from another thread.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    /**
     * Fixed so files saved earlier stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    //Folder of the downloads in the app's files
    private static final String CACHE_FOLDER = "audio_cache";

    /**
     * Receives the results of item deletions
     */
    public interface DeleteListener {
        void onDeleteResult(String uri, String filePath, boolean success);
    }

    //Shared empty map, never modified
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    //Maximum number of items
    private final int maxSize;
    //Listener for deletions of evicted items
    public transient DeleteListener deleteListener;
    //Listener for item changes
    public transient AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        // Access order is true: get and put move an entry to the end, so the eldest is the least
        // recently used. Reads through get in the methods below count as uses.
        super(16, 0.75f, true);
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
        // Eviction starts only once size exceeds maxSize. EMPTY has size 0, so anything put into
        // it is evicted at once.
        if (size() <= maxSize) {
            return false;
        }
        final String path = getFullPath(eldest.getValue());
        final File file = new File(path);
        // An item with no file name, or whose file is gone, is dropped without a listener call.
        // The entry is removed either way.
        if (!eldest.getValue().cachePath.isEmpty() && file.exists()) {
            final boolean success = file.delete();
            // The listener is transient, so it is null after the map is read from a file. The file
            // is still deleted.
            if (deleteListener != null) {
                deleteListener.onDeleteResult(eldest.getKey(), path, success);
            }
        }
        return true;
    }

    /**
     * Folds a previous cache into this one: its items replace those of the same uri here
     * @param previous      cache to fold in
     */
    public synchronized void setPreviousCache(final AudioCacheMap previous) {
        final ArrayList<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under previous's lock, which is released before the puts. Each
        // put counts as a use and may evict this map's eldest items.
        synchronized (previous) {
            entries = new ArrayList<>(previous.entrySet());
        }
        // The entries are taken in previous's order, so its most recently used item also ends up
        // most recent here.
        for (Map.Entry<String, CacheItem> entry : entries) {
            put(entry.getKey(), entry.getValue());
        }
    }

    private CacheItem getOrCreate(final String uri) {
        CacheItem item = get(uri);
        if (item == null) {
            item = new CacheItem();
            // Adding a new item can evict the eldest one.
            put(uri, item);
        }
        return item;
    }

    private void changed(final String uri, final CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    private String getFullPath(final CacheItem item) {
        // cachePath holds a file name only. It is resolved against the current cache directory on
        // each call.
        return new File(getCacheDirectory(), item.cachePath).getPath();
    }

    public synchronized boolean isItemCached(final String uri) {
        final CacheItem item = get(uri);
        // Cached means a file name is set. Whether the file exists is not checked here.
        return (item != null) && !item.cachePath.isEmpty();
    }

    public synchronized boolean isItemDownloaded(final String uri) {
        // True for any entry, even one with no file yet. containsKey does not count as a use.
        return containsKey(uri);
    }

    /**
     * Gets the full path of an item's file, or "" if it has none
     */
    public synchronized String getItemPath(final String uri) {
        final CacheItem item = get(uri);
        return ((item == null) || item.cachePath.isEmpty()) ? "" : getFullPath(item);
    }

    /**
     * Sets the path of an item's file; only its name is kept, the file is in the cache directory
     */
    public synchronized void setItemPath(final String uri, final String path) {
        final CacheItem item = getOrCreate(uri);
        item.cachePath = AudioCacheService.getFileNameFromPath(path);
        changed(uri, item);
    }

    /**
     * Gets the path the downloader writes an item to before it is complete
     */
    public synchronized String getItemTempPath(final String uri) {
        // An item with no file name gives TEMP_SUFFIX alone.
        return getItemPath(uri) + FileDownloader.TEMP_SUFFIX;
    }

    /**
     * Makes a path in the cache directory for a uri's file, keeping the uri's file name
     */
    public String generateItemPath(final String uri) {
        // getLastPathSegment is null for a uri with no path, and then "audio" is used. The hex
        // hashCode prefix keeps apart two uris whose files share a name.
        final String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_"
                + ((name != null) ? name : "audio")).getPath();
    }

    public String getCacheDirectory() {
        // Requires ConnectivityChecker.appContext to be set.
        return new File(ConnectivityChecker.appContext.getFilesDir(), CACHE_FOLDER).getPath();
    }

    public synchronized void setItemStatus(final String uri, final CacheItem.CacheState state) {
        final CacheItem item = getOrCreate(uri);
        item.state = state;
        changed(uri, item);
    }

    public synchronized CacheItem.CacheState getItemStatus(final String uri) {
        final CacheItem item = get(uri);
        // An unknown uri reports NONE without creating an entry.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setItemPinned(final String uri, final boolean pinned) {
        final CacheItem item = getOrCreate(uri);
        item.pinned = pinned;
        changed(uri, item);
    }

    public synchronized void setItemProgress(final String uri, final int progressPercent) {
        final CacheItem item = getOrCreate(uri);
        // Stored as given. AudioService writes and reads it as a percentage of the duration.
        item.progress = progressPercent;
        changed(uri, item);
    }

    public synchronized void updateItem(final String uri, final int progressPercent,
                                        final CacheItem.CacheState state) {
        final CacheItem item = getOrCreate(uri);
        item.progress = progressPercent;
        item.state = state;
        changed(uri, item);
    }

    /**
     * Gets the item for a uri, or an empty item if there is none
     */
    public synchronized CacheItem getCacheItem(final String uri) {
        final CacheItem item = get(uri);
        // The empty item is not added to the map.
        return (item != null) ? item : CacheItem.empty();
    }
}
