/*
 * Runs playlist work on the IntentService worker thread: load, expand and save requests arrive as
 * intents and onHandleIntent handles them one at a time, while a cancel request is caught earlier
 * in onStartCommand on the main thread. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can query progress through the static helpers
 * without reaching the service. Results go out as local broadcasts carrying the status name,
 * filename or playlist id. The static currentPlaylist links the actions: a successful load sets
 * it, expansion reads and replaces it, and save writes it out.
 */
package com.garmevan.cakmade;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads and saves playlists. Also expands the current playlist with the file, title, description
 * and track type arrays taken from resources, creating a copy of the playlist with the expanded
 * values; the expanded playlist is kept in memory as the current playlist.
 */
public class Audio598323_PlaylistManager extends IntentService {

    /**
     * Shared prefix for every action and broadcast name below; the constants that follow call this
     * method while the class initializes.
     */
    public static String getActionPrefix() {
        return "com.garmevan.cakmade.Audio598323.PlaylistManager.";
    }

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, before the
     * intent reaches the worker queue.
     */
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST_MANAGER = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys are built from the runtime package name, so sender and receiver must both use
     * these constants rather than literal strings.
     */
    private static final String EXTRA_FILENAME =
            Audio598323_PlaylistManager.class.getPackage().getName() +
            ".PlaylistManager" +
            ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager" +
                    ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager" +
                    ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager" +
                    ".extra.PLAYLIST_ID";

    /**
     * Resource ids of string arrays read during expansion; a missing extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager" +
                    ".extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager" +
                    ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager" +
                    ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager" +
                    ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".PlaylistManager" +
                    ".extra.SAVE_AFTER_EXPANDING";

    // Data in shared preferences used to keep track of playlist manager status
    private static final String PLAYLIST_MANAGER__SHARED_PREFERENCES =
            Audio598323_PlaylistManager.class.getPackage().getName() +
                    ".Audio598323.PlaylistManager";
    /**
     * Key under which the status enum's name is stored, read back by readStatus with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    // Currently loaded playlist
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile Playlist.Loader store = null;
    private volatile Playlist.Expander expander = null;
    private volatile boolean cancelRequested = false;
    /**
     * Mirrors the last value written to preferences; broadcasts take the status name from this
     * field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio598323_PlaylistManager() {
        super("Audio598323_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is used however old it is;
     * without this extra onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio598323_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }

    /**
     * Keeps the Loader in the store field so a cancel can reach it mid-load. Example: a one-day
     * limit (86,400,000 ms) and a file modified 90,000,000 ms before the start gives an age above
     * the limit, so the status becomes STALE and null is returned. When the Loader ends cancelled
     * or failed, no status is set here and the caller's LOADING remains. A fresh playlist is
     * passed to AudioService before it is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        store = new Playlist.Loader();
        if (store == null) {
            return null;
        }
        Playlist loaded = null;
        try {
            // Taken before open so the age is measured from the start of the request, not after
            // the time open takes.
            long loadStartTime = System.currentTimeMillis();
            store.open(this, filename);

            if (!store.isCancelled() && !store.hasFailed()) {
                // Check age of loaded file
                long age = loadStartTime - store.lastModified;

                // Use the loaded file only if no maximum age is given or its age is within it
                if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                    loaded = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(loaded);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass, or the
            // second catch would make it unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loaded;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not a constant
     * name would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(
                PLAYLIST_MANAGER__SHARED_PREFERENCES,
                MODE_PRIVATE
        );
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Static, so the playlist outlives any one service instance for as long as the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * These checks go by the persisted status, so they report the last step recorded even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the field and the stored value in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MANAGER__SHARED_PREFERENCES,
                MODE_PRIVATE
        );
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so the worker thread waits until the status is stored
        // before moving on.
        editor.commit();
    }

    /**
     * The status name tells receivers which failure occurred; filename and id are added only when
     * known, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Rejects a null playlist or an empty or null filename up front with ERROR_SAVING. Otherwise
     * it wraps the playlist in a new Loader held in store, where onDestroy sees the SAVING status
     * and leaves the write alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.Loader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.write(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy; a pending or running load is marked
        // cancelled by setting its state directly, and an active expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (store != null) &&
                (store.isPending() || store.isRunning())) {
            store.state = Playlist.Loader.PlaylistStoreState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day (86,400,000 ms) when the intent carries no age limit.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation is checked after the load returns and wins even when a playlist was
            // read. The expander check can see one left over from an earlier expand request on
            // this instance.
            if (cancelRequested ||
                    ((store != null) && (store.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled()))
                    ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loadedPlaylist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful, uncancelled load.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whichever playlist was last loaded or expanded; with none, the request fails
            // at once.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;

            // A 0 id from a missing extra is not a valid resource, and getStringArray throws
            // Resources.NotFoundException for it.
            final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the flag set shouldSave is
            // true and savePlaylist then reports ERROR_SAVING.
            final boolean shouldSave = (!"".equals(filename)) && (intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;
            // Checked once, before any resources are read; a cancel that arrives later is caught
            // through the expander below.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);

                    if (expander != null) {
                        // All four arrays are read before expansion, and the source playlist's
                        // description, comment, category and artwork are copied onto the expander.
                        String[] trackFiles = resources.getStringArray(fileListResId);
                        String[] titles = resources.getStringArray(titleListResId);
                        String[] descriptions = resources.getStringArray(descriptionListResId);
                        String[] trackTypes = resources.getStringArray(trackTypeListResId);
                        expander.description = playlistToExpand.description;
                        expander.comment = playlistToExpand.comment;
                        expander.category = playlistToExpand.category;
                        expander.artwork = playlistToExpand.artwork;
                        expandedPlaylist = expander.expand(
                                trackFiles,
                                titles,
                                descriptions,
                                trackTypes
                        ).build();
                    }
                }
            }
            // A cancel issued through onStartCommand during expand discards the result, and
            // currentPlaylist keeps the unexpanded playlist.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, and currentPlaylist is only
                // replaced by it below.
                AudioService.playlistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // Send broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast, so receivers may act before the file
                // is written; a SAVED or error broadcast follows.
                if (shouldSave) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is no
            // current playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for each start before the intent is queued, so a cancel takes effect
     * while the worker is busy. cancelRequested is never reset on this instance, so requests
     * already queued behind it see it too. The cancel intent is still passed to super and later
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                cancelRequested = true;
                if (store != null) {
                    store.state = Playlist.Loader.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
