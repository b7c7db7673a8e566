package com.garmevan.cakmade;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks a finished download as pinned and DOWNLOADED in a cache file that is not the current one
 * (the map registered under its name, else the file's contents) and saves that file. It then
 * broadcasts SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    //Notification id while updating
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // Goes foreground before the intent is queued, for the same reason as in AudioCacheSaver.
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // This extra name differs from the FILENAME extra that the loader and saver use.
        final String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        final String uri = intent.getStringExtra("com.example.app.extra.KEY");
        String action = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A registered map is changed in place, so its holders see the update. Otherwise the
            // file's contents are used, or a new map of the default size.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                final File file = getFileStreamPath(filename);
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Each setter notifies statusListener if one is set. DOWNLOADED is the last state it
            // sees.
            map.setItemPath(uri, intent.getStringExtra("com.example.app.extra.PATH"));
            map.setItemPinned(uri, true);
            map.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (Exception e) {
            // Any failure, including reading the file, gives ERROR. A failure before write leaves
            // the file unchanged.
            action = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get back KEY, PATH and the rest.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
