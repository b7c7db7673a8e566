package com.garmevan.cakmade;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Saves the cache map registered with AudioCacheService under a file name to that file in the
 * app's files and broadcasts SAVED, or ERROR. It is started with startForegroundService, so it
 * runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    //Notification id while saving
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Starts foreground with a quiet notification on the cache's channel
     * @param service       the service to put in the foreground
     * @param id            notification id
     */
    static void startForeground(final android.app.Service service, final int id) {
        // setOnlyAlertOnce keeps repeated starts from alerting again.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .build());
    }

    /**
     * Writes a cache map to a file of the app's files, through a temp file
     * @param context       context
     * @param filename      name of the file
     * @param map           the map
     */
    static void write(final Context context, final String filename, final AudioCacheMap map)
            throws Exception {
        final File file = context.getFileStreamPath(filename);
        final File tempFile = new File(file.getPath() + FileDownloader.TEMP_SUFFIX);
        // The map is locked during serialization so no other thread changes it mid-write. The lock
        // is held for the whole file write.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tempFile))) {
            synchronized (map) {
                out.writeObject(map);
            }
        }
        // The old file is replaced only after the whole map has been written, so a failed write
        // leaves it intact.
        if (!tempFile.renameTo(file)) {
            throw new java.io.IOException("Unable to write " + file);
        }
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // Called before super.onStart hands the intent to the worker thread. A service started
        // with startForegroundService must call startForeground soon after it starts.
        startForeground(this, NOTIFICATION_ID);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // A name with no registered map makes synchronized (map) in write throw. That is caught
        // and reported as ERROR.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.example.app.AudioCacheSaver.broadcast.SAVED";
        try {
            write(this, filename, map);
        } catch (Exception e) {
            action = "com.example.app.AudioCacheSaver.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so receivers can tell which save finished.
        result.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
