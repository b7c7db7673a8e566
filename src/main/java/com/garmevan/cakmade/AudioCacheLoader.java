package com.garmevan.cakmade;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Loads a cache map from a file in the app's files, registers it with AudioCacheService under the
 * file name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache map from a file
     * @param file          file written by AudioCacheSaver.write
     * @return              the map
     */
    static AudioCacheMap read(final File file) throws Exception {
        // The stream is closed by try-with-resources, also when reading fails.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A file holding some other type fails with ClassCastException, which the caller
            // reports as ERROR.
            return (AudioCacheMap) in.readObject();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String action = "com.example.app.AudioCacheLoader.broadcast.LOADED";
        // A missing file is reported as FILE_NOT_FOUND, and nothing is registered.
        if (!file.exists()) {
            action = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after it has been read completely, so a failed read
                // leaves any earlier registration in place.
                AudioCacheService.registerCacheMap(filename, read(file));
            } catch (Exception e) {
                action = "com.example.app.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.app.extra.FILENAME", filename);
        // Echoed unchanged, defaulting to false. The loader itself does not act on it.
        result.putExtra("com.example.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        // A local broadcast, so only receivers in this app's process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
