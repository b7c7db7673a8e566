/*
 * Runs an Android service that keeps the app's audio download cache. It holds one current
 * AudioCacheMap and starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services by intent. Four inner receivers, registered in onCreate and removed
 * in onDestroy, take those services' local broadcasts back into the map and re-broadcast the
 * results under this service's own actions. A static registry maps cache file names to maps; saver
 * and loader intents carry only a file name, so a map is registered under that name before a save
 * is started. Each status change stamps lastChangeTime, and a finished save records its start
 * time, so conditional saves can skip unchanged caches.
 */
package com.garmevan.cakmade;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this service through an AudioBinder. Each public item method forwards to
 * whichever map is current when it is called.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    //Registered cache maps that have been previously used in the service - filename, cache map
    private static Map<String, AudioCacheMap> cacheMaps;
    //Listener to notify of state changes
    private AudioCacheApi.StatusListener listener;
    //Receiver for downloader broadcasts
    private FileDownloaderReceiver downloaderReceiver;
    //Receiver for saver broadcasts
    private AudioCacheSaverReceiver saverReceiver;
    //Receiver for loader broadcasts
    private AudioCacheLoaderReceiver loaderReceiver;
    //Receiver for updater broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver;
    //Local broadcast manager instance
    LocalBroadcastManager localBroadcastManager;

    //The current file name
    private String currentFileName = "";
    //File to be loaded when saving is done
    private String pendingLoadFileName = "";
    //Name of the file currently being loaded
    private String loadingFileName;
    //Name of the file currently being saved
    private String savingFileName;
    //Times of last save/change, for save caching
    private long lastSaveTime, lastChangeTime, saveStartTime;
    //Default cache size
    private static final int DEFAULT_CACHE_SIZE = 1024;
    //Notification manager
    private NotificationManager notificationManager;
    //Notification builder
    private NotificationCompat.Builder notificationBuilder;
    //Active downloads
    private int activeDownloads;
    //Pending downloads to avoid duplicates
    private Set<String> pendingDownloads;
    //Cache event listener - receives the results of item deletions
    private AudioCacheMap.DeleteListener cacheEventListener = new AudioCacheMap.DeleteListener() {
        // Called by the current map with the outcome of an item file deletion.
        @Override
        public final void onDeleteResult(String uri, String filePath,
                                         boolean success) {
            // A successful delete is reported as DELETED with the uri and path; a failure is
            // reported as ERROR, with a localized message that names the file path.
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    //The current cache map instance
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEventListener);

    /**
     * Gets the default cache size
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Register a cache map for a file
     * @param fileName      Cache file name to associate with the map
     * @param cacheMap      Cache map instance, null to remove the registration
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap) {
        // A null or empty name is ignored, so it neither adds nor removes a registration.
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        // The registry is created lazily on the first registration. ConcurrentHashMap rejects null
        // keys and values, and the name check above and the branch below keep both non-null.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        // A non-null map replaces any map already held under the name; null drops the entry.
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Get a cache map by file name
     * @param fileName      File name used in call to registerCacheMap
     * @return              Cache map, if registered with the given file name, or null
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        // Gives null for a null or empty name, before any registration, or when nothing is held
        // under the name.
        AudioCacheMap cacheMap = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }

    /**
     * Builds the notification for downloads
     * @return          builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is made once and then reused, so later setContentText and setProgress calls
        // change the same builder. Its channel id matches the channel that onCreate creates on
        // Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add a uri to the list of downloads in progress
     * @param uri       uri to add
     */
    private void addPendingDownload(final String uri) {
        // The set is created on the first add, and adding a uri that is already present leaves it
        // unchanged.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        //Duplicates are ignored by the set
        pendingDownloads.add(uri);
    }

    /**
     * Remove a uri from the list of downloads in progress
     * @param uri       uri to remove
     */
    private void removePendingDownload(final String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            // The set is dropped once it is empty, and isPendingDownload treats a null set as
            // holding no uri.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Checks whether a download is in progress for a uri
     * @param uri           uri to check
     * @return              true if in progress, false otherwise
     */
    final boolean isPendingDownload(final String uri) {
        // A null uri or a missing set both give false.
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    /**
     * Start a foreground notification for downloads
     * @param notification  Notification to show
     */
    private void startForegroundNotification(Notification notification) {
        // Each download call counts once here before its checks, so every path must later reach
        // onDownloadFinished exactly once to balance the count.
        ++activeDownloads;
        // The same notification id is used every time, so a second active download replaces the
        // shown notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Handle termination of download activity
     */
    private void onDownloadFinished() {
        // Example: two downloads raise the count to 2; the first finish leaves 1 and keeps the
        // notification; the second drops it to 0, which runs a conditional save and removes the
        // notification.
        --activeDownloads;
        // Clamping to zero keeps extra finish calls from driving the count negative and holding
        // the notification past the next download.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves cache changes only if the cache has been changed since the last save
     */
    private void saveIfChanged() {
        // Saves under currentFileName; if that name is empty, startSaver does nothing.
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Broadcast an attempted download to a file that already exists
     * @param uri           URI of the attempted download
     * @param filePath      File path that already exists
     */
    private void broadcastAlreadyInCache(final String uri, final String filePath) {
        // Tells listeners that a download was skipped because the cached file is already on disk.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a successful loading of a cache
     * @param filename      Filename of cache that was loaded, may be empty
     */
    final void broadcastLoaded(final String filename) {
        // The filename extra is passed through as given and may be empty.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a cancelled attempt to save or load a cache
     * @param filename      Filename of the cancelled cache save or load
     */
    final void broadcastCancelled(final String filename) {
        // Used for both cancelled saves and cancelled loads; listeners get only the file name.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an item deleted event
     * @param uri       uri
     * @param filePath  File path of deleted item
     */
    final void broadcastDeleted(final String uri, final String filePath) {
        // Carries the uri and the path of the removed file under the same extras used by the
        // download broadcasts.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper to get the name of the file from the path. If the full path
     * is not given, it returns the param as the name
     * @param path      File path
     * @return          File name
     */
    static String getFileNameFromPath(final String path) {
        // Examples: "/a/b/c.dat" gives "c.dat"; "dir\\c.dat" gives "c.dat" only when the path
        // holds no '/'; "c.dat" is returned unchanged; null gives "".
        if (path == null) {
            return "";
        }
        // Forward slashes are looked for first, so a backslash is a separator only in a path with
        // no forward slash.
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }

    /**
     * Check whether the current cache has been modified since the last
     * save.
     * @return              true if cache has been modified, false otherwise
     */
    private boolean isChangedSinceSave() {
        // Both times start at zero, so a fresh service reports no change. Example: a save starts
        // at 100, an item changes at 150 and the save ends; lastSaveTime becomes 100, and 150 >
        // 100 keeps the cache marked as changed.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Helper to save the current cache map
     */
    private void saveCurrentCache() {
        // Registering first keeps the registry entry pointing at the map that is about to be
        // saved.
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Helper to start the saver service for the specified file
     * @param filename      Name of the file to save
     */
    private void saveCache(final String filename) {
        // Always saves the current map, under whichever name is given.
        startSaver(filename, cacheMap);
    }

    /**
     * A registered map is adopted, given this service's listeners and made current. With no
     * registered map, a new empty map is registered and a loader is started; on LOADED, the loader
     * receiver calls this again, finds the registered map and adopts it. currentFileName is set
     * last, and the loader receiver compares the loaded name against it.
     */
    private void switchToFile(final String filename, boolean setAsPrevious) {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.deleteListener = cacheEventListener;
            map.statusListener = statusListener;
            // The map != cacheMap test keeps a map from being set as its own previous cache, and
            // setAsPrevious lets callers skip the chaining.
            if (setAsPrevious && (cacheMap != null) && (map != cacheMap)) {
                map.setPreviousCache(cacheMap);
            }
            cacheMap = map;
        } else {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        currentFileName = filename;
    }

    /**
     * Selects the specified cache file and loads it
     * @param filename      Name of the file
     */
    public final void selectCacheFile(final String filename) {
        // An empty name is ignored, and selecting the file that is already current does nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // When a named file is current, its map is saved first and the new file is
                // switched to without chaining, so the saved map is not carried into the new one.
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    saveCurrentCache();
                    switchToFile(filename, false);
                    return;
                }
            }
            // With no named current file, the map used so far is handed to the selected map as its
            // previous cache.
            switchToFile(filename, true);
        }
    }

    /**
     * Remove the specified cache file
     * @param filename      Name of the file
     */
    public final void mergeAndDeleteCache(final String filename) {
        // A file already marked as not found, or the current file, is skipped. Otherwise the
        // loader is asked to load it with MERGE_AND_DELETE, and the loader receiver finishes the
        // merge in onMergeLoaded.
        if (filename.length() > 0) {
            if (!isFileNotFound(this, filename) && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", filename);
                intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A save is skipped while a save for the same name is in progress; savingFileName is cleared
     * when the saver reports SAVED, CANCELLED or ERROR, and in onCreate and onDestroy. The map is
     * registered before the intent so the name resolves to it.
     */
    private void startSaver(final String fileName, final AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null)) {
            if (!fileName.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, map);
                intent.putExtra("com.example.app.extra.FILENAME", fileName);
                savingFileName = fileName;
                // The start time is taken before the saver runs, and the saver receiver later
                // copies it into lastSaveTime.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and
                // startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Records a boolean under "notfound_" plus the name in the service's private preferences;
     * apply() writes to disk in the background.
     */
    private static void markFileNotFound(final Context context,
                                         final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Gives false for a null or empty name and for any name never marked.
     */
    private static boolean isFileNotFound(final Context context,
                                          final String filename) {
        boolean ret = false;
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                final String key = "notfound_" + filename;
                ret = preferences.getBoolean(key, false);
            }
        }
        return ret;
    }

    /**
     * Succeeds only when a map is registered under a name that is not the current file. The merged
     * map becomes current, with the old map as its previous cache, and is registered under
     * currentFileName. Its file is then deleted, the name is marked not found and its registration
     * is dropped. Example: current "a", merging "b": "a" now maps to b's map, chained to the old
     * map, and "b" is gone from the registry.
     */
    private boolean onMergeLoaded(final String filename) {
        //Validate and check we aren't loading/saving the current file
        boolean ret = false;
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {
            //Check if the file is registered
            AudioCacheMap mergingMap = getCacheMap(filename);
            if (mergingMap != null) {
                //Set the merging map as the current map, if it hasn't been already
                if (mergingMap != null) {
                    mergingMap.deleteListener = cacheEventListener;
                    mergingMap.statusListener = statusListener;
                    if ((mergingMap != cacheMap) && (cacheMap != null)) {
                        mergingMap.setPreviousCache(cacheMap);
                    }
                    cacheMap = mergingMap;
                    // Registering under the current name means later saves of the current file
                    // write the merged map.
                    registerCacheMap(currentFileName, cacheMap);
                }
                //Attempt to delete the file
                final File file = getFileStreamPath(filename);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    final AsyncFileDeleter deleter = new AsyncFileDeleter(
                            new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            //The result is not used
                        }
                    });
                    // The delete runs in the background, and its outcome is not waited for.
                    deleter.execute(filePath);
                }
                //Mark the file as not found regardless of delete success to avoid retrying
                markFileNotFound(this, filename);
                //Deregister the merged file
                registerCacheMap(filename, null);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * A load is skipped while the same file is already loading; loadingFileName is cleared by the
     * loader receiver on LOADED, CANCELLED, FILE_NOT_FOUND and ERROR, and in onCreate and
     * onDestroy.
     */
    final void loadFile(final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                // A load for the pending name counts as its pending load, so the pending name is
                // cleared.
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Used when a download finished for a cache file that is not current. It requires a non-empty
     * file name, uri and path, and asks the updater to record the item in that file. The updater's
     * answer comes back to AudioCacheUpdaterReceiver.
     */
    private void sendSetDownloaded(final String filename, final String uri,
                                   final String filePath, final Intent intent) {
        if ((filename != null) && !filename.isEmpty() && (uri != null) && !uri.isEmpty()
                && (filePath != null) && !filePath.isEmpty()) {
            final Intent updateIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // The downloader broadcast's extras are copied first, which carries the AUTOPLAY
                // flag and intent across. The three extras put after them win over any copied
                // values with the same keys.
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra("com.example.app.extra.KEY", uri);
            updateIntent.putExtra("com.example.app.extra.PATH", filePath);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioBinder that wraps this service.
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must be set before the receivers below are registered, and before
        // any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one must exist before
        // startForeground posts a notification on the "audio_cache" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map; a null or the shared EMPTY instance is
        // replaced with a fresh map of the default size.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
        }
        // Attaching the status listener makes each item status change stamp lastChangeTime and
        // reach broadcast listeners.
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only if absent, so a second onCreate on the same
        // instance does not register twice.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.example.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the saving name at registration lets the first startSaver call for any
                // file go ahead.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.example.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFileName has no initial value, so it is set to "" here before loadFile
                // compares against it.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by string, and actions that match no branch are ignored.
        final String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaver ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED, or with it false, the save always runs; with it true, the
            // save runs only when lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file, and loadFile ignores an
            // empty result.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra is read as false.
            download(intent.getStringExtra("com.example.app.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) { 
            // Removes the file cached for the uri given in FROM_URI.
            deleteCachedFile(intent.getStringExtra("com.example.app.extra.FROM_URI"));
        }
        //Intent not redelivered
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast reaches the service while its state is torn
        // down. The saving and loading names are reset with them.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The conditional save runs while cacheMap is still set, because startSaver needs a
        // non-null map.
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are detached to stop
        // it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each status change stamps lastChangeTime, which makes the next conditional save write the
     * cache. It then broadcasts STATUS_CHANGE with the enum name and key, and passes the change on
     * to the listener field if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", state.name());
            intent.putExtra("com.example.app.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Add an item to the cache using the specified uri as key. Put the cached
     * data to the given output filename.
     * @param uri               URI
     * @param overwrite         true to always download, false otherwise
     * @param autoplay          true to send an autoplay intent, false otherwise
     * @param autoplayIntent    autoplay intent, null if none
     * @return                  true if already in cache or the download was started, false otherwise
     */
    public final boolean download(final String uri, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        //Download already in progress
        if (isPendingDownload(uri)) {
            // A uri that is already downloading returns true without touching the notification or
            // the count.
            return true;
        }

        //Start download notification
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // From here, each path that does not hand the uri to the downloader calls
        // onDownloadFinished to balance the count.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // With overwrite false, a cached item whose file still exists is marked READY and
            // reported as already cached. If the file is gone, the code falls through and
            // downloads again.
            if (!overwrite && cacheMap.isItemCached(uri)) {
                String filePath = cacheMap.getItemPath(uri);
                if (new File(filePath).exists()) {
                    cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    onDownloadFinished();
                    return true;
                }
            }
            // Without connectivity, or with no map or an empty uri, the call ends below, returns
            // false and releases its count.
            if (ConnectivityChecker.isAvailable()) {
                cacheMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);
                // mkdirs creates the cache directory if needed, and its result is not checked.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                // A fresh path is generated for each download and is sent to the downloader as
                // TO_PATH.
                cacheMap.setItemPath(uri, cacheMap.generateItemPath(uri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", uri);
                intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getItemPath(uri));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts echo this cache file name, and
                // FileDownloaderReceiver uses it to tell whether they belong to the current cache.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite parameter only
                // bypasses the cached-file check above.
                intent.putExtra("com.example.app.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The uri stays pending, and the count stays raised, until a receiver handles a
                // DOWNLOADED, CANCELLED or ERROR result for it.
                addPendingDownload(uri);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Deletes the cached file for the given URI
     * @param uri           file identifier
     * @return              true if the item is in the cache, else false
     */
    public final boolean deleteCachedFile(final String uri) {
        // A missing map or a null or empty uri returns false.
        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }
        // A true result means the item was cached and online, not that the file is gone; the
        // actual delete may still fail later.
        if (ConnectivityChecker.isAvailable() && cacheMap.isItemCached(uri)) {
            final String path = cacheMap.getItemPath(uri);
            if ((path != null) && (path.length() > 0)) {
                final File file = new File(path);
                // When the file is already missing, the item is just unpinned and set READY, and
                // no DELETED broadcast is sent.
                if (!file.exists()) {
                    cacheMap.setItemPinned(uri, false);
                    cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                } else {
                    //Attempt to delete the file asynchronously
                    final AudioCacheMap map = cacheMap;
                    // On success the callback unpins the item, marks it READY and broadcasts
                    // DELETED; on failure it broadcasts ERROR with the path.
                    final AsyncFileDeleter deleter =
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                            // This callback runs after the delete and uses
                                            // the map the file was deleted from.
                                            if (success) {
                                                map.setItemPinned(uri, false);
                                                map.setItemStatus(uri, CacheItem.CacheState.READY);
                                                broadcastDeleted(uri, path);
                                            } else {
                                                broadcastErrorMessage(uri,
                                                        getString(R.string.unable_to_delete_file,
                                                                path));
                                            }
                                        }
                                    });
                    deleter.execute(path);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Downloads the cached file for the given URI
     * @param uri           file identifier
     * @return              false if unable to download the file, else true
     */
    public final boolean downloadFile(final String uri) {
        // Never overwrites and never autoplays, so an item cached with its file present returns
        // true at once.
        return download(uri, false, false, null);
    }

    /**
     * Cancels the download for the given URI
     * @param uri           file identifier
     */
    public final void cancelDownload(final String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast
        // later updates the item and releases the count.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)){
            final CacheItem.CacheState state = cacheMap.getItemStatus(uri);
            if ((state == CacheItem.CacheState.QUEUED) ||
                    (state == CacheItem.CacheState.DOWNLOADING)) {
                final Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", uri);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Set the progress for an item
     * @param uri               unique identifier
     * @param progressPercent   progress percent
     */
    public final void setItemProgress(final String uri, final int progressPercent) {
        // Like the item methods below, this does nothing without a current map.
        if (cacheMap != null) {
            cacheMap.setItemProgress(uri, progressPercent);
        }
    }

    /**
     * Update the progress and state for an item
     * @param uri               unique identifier
     * @param progressPercent   progress percent
     * @param state             current state of item
     */
    public final void updateItem(final String uri, final int progressPercent,
                                 final CacheItem.CacheState state) {
        // Progress and state are applied in one call to the current map.
        if (cacheMap != null) {
            cacheMap.updateItem(uri, progressPercent, state);
        }
    }

    /**
     * Sets the state for an item
     * @param uri               unique identifier
     * @param state             current state of item
     */
    public final void setItemStatus(final String uri, final CacheItem.CacheState state) {
        // Goes through the map, so its status listener stamps lastChangeTime.
        if (cacheMap != null) {
            cacheMap.setItemStatus(uri, state);
        }
    }

    /**
     * Gets the cache item for a uri, or an empty CacheItem if it does not exist
     * @param uri           URI
     * @return              cache item
     */
    public final CacheItem getCacheItem(final String uri) {
        // With no map, an empty CacheItem is returned rather than null.
        if (cacheMap != null) {
            return cacheMap.getCacheItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Checks whether the item for the given uri is downloaded
     * @param uri               uri
     * @return                  true if downloaded, false if not found or not downloaded
     */
    public final boolean isItemDownloaded(final String uri) {
        // Gives false when there is no current map.
        if (cacheMap != null) {
            return cacheMap.isItemDownloaded(uri);
        }
        return false;
    }

    /**
     * Checks whether the item for the given uri is in the cache
     * @param uri               uri
     * @return                  true if in cache, false if not
     */
    public final boolean isItemCached(final String uri) {
        // Gives false when there is no current map.
        if (cacheMap != null) {
            return cacheMap.isItemCached(uri);
        }
        return false;
    }

    /**
     * Set pinned status for an item
     * @param uri               uri
     * @param pinned            true to pin, false otherwise
     */
    public final void setItemPinned(final String uri, final boolean pinned) {
        // Changes the pin flag in the current map only.
        if (cacheMap != null) {
            cacheMap.setItemPinned(uri, pinned);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Gives an empty string when there is no current map.
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Gets the final download path for a uri
     * @param uri               uri
     * @return                  the uri's final cache path
     */
    public final String getItemPath(final String uri) {
        // Gives an empty string when there is no current map.
        if (cacheMap != null) {
            return cacheMap.getItemPath(uri);
        }
        return "";
    }

    /**
     * Gets the full path of a cached file
     * @param cachePath         cachePath of a CacheItem, relative to the cache directory
     * @return                  the file's full path
     */
    public final String getCachedFilePath(final String cachePath) {
        // Example: directory "/d/cache" and cachePath "x.mp3" give "/d/cache/x.mp3".
        return new File(getCacheDirectory(), cachePath).getPath();
    }

    /**
     * Gets the temp write path for a uri
     * @param uri               uri
     * @return                  the uri's temp cache path
     */
    public final String getItemTempPath(final String uri) {
        // Gives an empty string when there is no current map.
        if (cacheMap != null) {
            return cacheMap.getItemTempPath(uri);
        }
        return "";
    }

    /**
     * Broadcast a downloaded event, for the waiting activity to receive
     * @param uri       original uri
     * @param filePath  file path as downloaded
     */
    final void broadcastDownloaded(final String uri, final String filePath) {
        // Sent both when the current map records a download and when the updater confirms one for
        // another file.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is sent empty, since no item or message is known here.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The uri goes in the FILE extra and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String uri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.app.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

	//=======================================================================
	// Audio Cache Updater Receiver
	//=======================================================================
	
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			// Handles the updater's result for downloads that finished into a non-current cache
			// file; the uri arrives in the KEY extra.
			final String action = intent.getAction();
			if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uri = intent.getStringExtra("com.example.app.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					final String filePath = intent.getStringExtra("com.example.app.extra.PATH");
	                final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
	                // The autoplay intent is fired when AUTOPLAY is set, and a cancelled
	                // PendingIntent is ignored.
	                if (autoplay) {
	                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
	                    if (autoplayIntent != null) {
	                        try {
	                            autoplayIntent.send();
	                        } catch (PendingIntent.CanceledException e) {
	                            //drop
	                        }
	                    }
	                }
					// DOWNLOADED is broadcast either way, but only a pending uri is removed and
					// releases its count, so a uri never counted cannot lower it.
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
	                    broadcastDownloaded(uri, filePath);
						onDownloadFinished();
					} else {
	                    broadcastDownloaded(uri, filePath);
					}
				}
			} else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.example.app.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					// Only a pending uri is removed and releases its count; other cancels change
					// nothing.
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						onDownloadFinished();
					}
				}
			} else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.example.app.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					// Only a pending uri is removed and releases its count; the error itself is
					// not re-broadcast.
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						onDownloadFinished();
					}
				}
			}
        }
    }
	
	//=======================================================================
	// File Downloader Receiver
	//=======================================================================
	
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent ) {
            // currentCache is true when the broadcast names the current cache file. Otherwise a
            // broadcast is handled only if the current map has the item downloaded.
            final String action = intent.getAction();
            boolean currentCache = false;
            final String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            if ((filename != null) && filename.equals(currentFileName)) {
                currentCache = true;
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // The item is marked DOWNLOADING and added to the pending set, so later
                    // results for it release the count.
                    if (currentCache || cacheMap.isItemDownloaded(uri)) {
                        final String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(uri);
                        broadcastDownloading(uri, filePath);
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (currentCache || cacheMap.isItemDownloaded(uri)) {
                        final String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the current map.
                        cacheMap.setItemPinned(uri, true);
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //drop
                                }
                            }
                        }
                        // This is read before the uri leaves the pending set, because afterwards
                        // isPendingDownload would give false.
                        boolean finishedQueue = currentCache || isPendingDownload(uri);
						removePendingDownload(uri);
                        broadcastDownloaded(uri, filePath);
                        if (finishedQueue) {
                            onDownloadFinished();
                        }
                    }
                    // A download for another cache file is forwarded to the updater, whether or
                    // not the current map also handled it above.
                    if (!currentCache) {
                        final String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        sendSetDownloaded(filename, uri, filePath, intent);
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (currentCache || cacheMap.isItemDownloaded(uri)) {
                        // Byte counts are cast to int for the progress bar. Example: total
                        // 4,000,000 and progress 1,000,000 show 25 percent.
                        long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        String displayName = (filePath != null) ? AudioCacheService.getFileNameFromPath(filePath) : "";
                        Notification notification = getNotificationBuilder().setContentText(displayName)
                                .setProgress((int)total, (int)progress, false).build();
                        // Posting under the foreground notification's id updates the download
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (currentCache || cacheMap.isItemDownloaded(uri)) {
                        // The item is marked CANCELLED before the pending uri is removed and its
                        // count released.
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
						if (currentCache || isPendingDownload(uri)) {
							removePendingDownload(uri);
							onDownloadFinished();
						}
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (currentCache || cacheMap.isItemDownloaded(uri)) {
                        // The item is marked ERROR. A non-empty downloader message is sent in the
                        // FILE extra of an ERROR broadcast; without one, a plain error broadcast
                        // is sent.
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.app.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
						// For the current cache the count is released even if the uri was not
						// pending.
						if (currentCache || isPendingDownload(uri)) {
							removePendingDownload(uri);
							onDownloadFinished();
						}
                    }
                }
            }
        }
    }

    //=======================================================================
    // Audio Cache Saver Receiver
    //=======================================================================
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Broadcasts for any name other than the save in progress are ignored.
                if ((filename != null) && filename.equals(savingFileName)) {
                    // lastSaveTime is the moment the save started, so changes made while the save
                    // ran are still saved by the next conditional save.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing the name lets the next startSaver call for this file run.
                    savingFileName = "";
                    // A load held back during the save starts now that the save is over.
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // lastSaveTime is left unchanged, so the cache still counts as changed and the
                // next conditional save retries.
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // As with a cancel, the change time stays ahead, so a later conditional save tries
                // again.
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

	//=======================================================================
	// Audio Cache Loader Receiver
	//=======================================================================
	
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {

                    // A merge load goes to onMergeLoaded. When the merge succeeds, the change time
                    // is stamped so the merged cache is saved later.
                    if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                        if (onMergeLoaded(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The loaded map is now registered, so switchToFile adopts it. The
                        // placeholder map made when the load was requested becomes its previous
                        // cache.
                        switchToFile(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Stamping the change time makes the next conditional save write the
                        // loaded cache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only a cancel for the file being loaded is reported and clears loadingFileName.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // For a merge, the name is marked not found so mergeAndDeleteCache skips it from
                // then on; an ordinary load of the loading file reports an error.
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Errors while loading a file for merging are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast a saved event
     * @param filename      File name used in cache save action
     */
    final void broadcastSaved(final String filename) {
        // Sent once the saver confirms the save of the file that was being saved.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a downloading event
     * @param uri           uri
     * @param filePath      file path
     */
    final void broadcastDownloading(final String uri, final String filePath) {
        // Carries the uri and target path reported by the downloader.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", uri);
        intent.putExtra("com.example.app.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
}
