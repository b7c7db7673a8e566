/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each incoming intent's action. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so static helpers such as isLoading can
 * read it from any context. Outcomes go out as local broadcasts that carry filename, playlist id
 * or status extras. A successful load or expand replaces the static currentPlaylist, which expand
 * and save then read, so an expand needs an earlier load. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the loader, the expander and the service before
 * the worker thread sees them.
 */
package com.garmevan.cakmade;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio598321_PlaylistManager extends IntentService {
    /**
     * Actions use this prefix and extra keys use EXTRA_PREFIX. So the load action reads
     * com.garmevan.cakmade.Audio598321.PlaylistManager.action.LOAD, while its filename key is
     * com.garmevan.cakmade.PlaylistManager.extra.FILENAME.
     */
    private static final String ACTION_PREFIX = "com.garmevan.cakmade.Audio598321.";
    private static final String EXTRA_PREFIX = "com.garmevan.cakmade.";

    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            ACTION_PREFIX + "PlaylistManager.";
    private static final String PLAYLIST_MANAGER_LOAD_ACTION =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND_ACTION =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_SAVE_ACTION =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_MANAGER_CANCEL_ACTION =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    /**
     * Public broadcast actions that receivers can match on; the error action has the same prefix
     * but stays private.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_LOADED_ACTION =
            PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED_ACTION =
            PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_SAVED_ACTION =
            PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED_ACTION =
            PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR_ACTION =
            PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
            EXTRA_PREFIX + "PlaylistManager.";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLIS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
    // Intent "extra" param keys for the expand action.
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Max age used when a load intent has no max-age extra: 86400000 ms is 24 hours. A value of 0
     * turns off the age check in loadPlaylist.
     */
    public static final long PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLIS = 86400000L;
    // Name of the shared preferences file that holds the status.
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            "com.garmevan.cakmade.Audio598321.PlaylistManager";

    /**
     * Returns the prefix shared by every action and broadcast action above, for example the one
     * ending in broadcast.PLAYLIST_SAVED.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    /**
     * Fully-instantiated playlist after a successful load.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, and every broadcast helper depends on it. currentPlaylist above is static,
     * so it outlives a service instance within the process and is shared with the static getter
     * and setter.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /* Task used to load and save playlists. */
    private volatile Playlist.Loader loader;

    /* Task used to expand playlists in a background thread. */
    private volatile Playlist.Expander expander;
    /* When <code>true</code> processing has been cancelled. */
    private volatile boolean cancelled;
    /* Current processing status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The fields above are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread. The name passed to super names
     * that worker thread.
     */
    public Audio598321_PlaylistManager() {
        super(Audio598321_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load a playlist
     * without an age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(
            Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION,
                null,
                context,
                Audio598321_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age test, so the file is read however old it
        // is. Without this extra the 24-hour default would apply.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLIS,
                0L);
        return intent;
    }

    /**
     * Loads a playlist file, setting the status to <code>NOT_FOUND</code>
     * if the file does not exist and to <code>STALE</code> if it is older
     * than the given age.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        // Returns null unless the file opens, the loader is neither cancelled nor failed, and the
        // age test passes. The reason is left in status: NOT_FOUND, STALE, ERROR_LOADING, or still
        // LOADING when the loader was cancelled or failed.
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can cancel it while it runs.
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() &&
                        !this.loader.hasFailed()) {
                    long fileAge = now - this.loader.lastModified;
                    // Example with maxAgeMillis 86400000: a file modified 2 days before now gives
                    // fileAge 172800000, which exceeds the limit, so STALE is set and null is
                    // returned. A negative age, from a modification time later than now, also
                    // counts as stale.
                    if (maxAgeMillis > 0L &&
                            (fileAge < 0L
                            || fileAge > maxAgeMillis)) {
                        // File is older than the allowed age.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load playlist from the file.
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to set NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current playlist status from shared state.
     */
    static PlaylistStatus getStatus(
            ContextWrapper context) {
        // Returns UNKNOWN when no status was ever written. valueOf needs the stored text to match
        // a constant name exactly, and saveStatus keeps to this by writing name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Replaces the playlist that expand and save will use; no status change or broadcast goes with
     * it.
     */
    static void setCurrentPlaylist(Playlist value) {
        Audio598321_PlaylistManager.currentPlaylist = value;
    }

    /**
     * Saves a playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(final Playlist playlist,
                              String filename) {
        // Saving needs a playlist and a non-empty filename. A null current playlist or a missing
        // filename extra falls through to ERROR_SAVING.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, which onStartCommand may mark cancelled;
            // onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.Loader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Falls through to here if playlist is not saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and broadcastError then leaves out that extra. The status
        // extra carries ERROR_SAVING because setStatus ran first.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the status extra of broadcasts; the preference copy is what the static
        // isLoading, isSaving and isExpanding read.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * The success broadcast carries only the filename, not the playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast playlist saved to local subscribers.
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(
                PLAYLIST_MANAGER_BROADCAST_SAVED_ACTION);
        broadcastMessage.addCategory(
                android.content.Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(
                PLAYLIST_MANAGER_EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Stores a status value in shared preferences.
     */
    private void saveStatus(String keyName, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(
                PLAYLIST_MANAGER_BROADCAST_ERROR_ACTION);
        broadcastMessage.addCategory(
                android.content.Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from this status, so each caller sets the status before
        // calling here.
        broadcastMessage.putExtra(
                PLAYLIST_MANAGER_EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastMessage.putExtra(
                    PLAYLIST_MANAGER_EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastMessage.putExtra(
                    PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        // Both isLoading and isSaving report true during EXPANDING, so a caller that tests either
        // one also waits out an expand.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once the service's context is attached.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels tasks in progress.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isPending()
                || this.loader.isRunning())) {
            // Setting the state field directly marks the loader cancelled. This is skipped while
            // status is SAVING, so a write in progress is not cut off.
            this.loader.state = Playlist.Loader.PlaylistStoreState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isPending()
                || this.expander.isRunning())) {
            this.expander.cancel();
        }
        // Call the superclass method last.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_LOAD_ACTION.equals(action)) {
                // LOADING is persisted first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(
                                PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0 here; any other sender without the
                // extra gets the one-day default.
                long maxAgeMillis =
                        intent.getLongExtra(
                                PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLIS,
                                PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns. A cancel that arrives
                    // during the read therefore still ends in CANCELLED_LOADING, and a playlist
                    // that was read is not stored.
                    if (cancelled
                            || (this.loader != null
                            && this.loader.isCancelled())
                            || (this.expander != null
                            && this.expander.isCancelled())) {
                        // Cancels processing when requested and
                        // broadcast an error if cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction(
                                    PLAYLIST_MANAGER_BROADCAST_LOADED_ACTION);
                            broadcastMessage.addCategory(
                                    android.content.Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // finds the new playlist.
                            currentPlaylist = playlist;
                            broadcastMessage.putExtra(
                                    PLAYLIST_MANAGER_EXTRA_FILENAME,
                                    filename);
                            broadcastMessage.putExtra(
                                    PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastMessage);
                        }
                    } else {
                        // A null playlist without cancellation: the status extra tells receivers
                        // why, for example STALE or NOT_FOUND.
                        final Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction(
                                PLAYLIST_MANAGER_BROADCAST_NOT_LOADED_ACTION);
                        broadcastMessage.addCategory(
                                android.content.Intent.CATEGORY_DEFAULT);
                        broadcastMessage.putExtra(
                                PLAYLIST_MANAGER_EXTRA_STATUS,
                                status.name());
                        broadcastMessage.putExtra(
                                PLAYLIST_MANAGER_EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    }
                } else {
                    // A missing or empty filename: nothing is read, and the error broadcast may
                    // carry no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLIST_MANAGER_EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expand works on the playlist left by an earlier load. Without one it sets
                // ERROR_EXPANDING and sends an error broadcast with no ids.
                Playlist stub = currentPlaylist;
                if (stub != null) {
                    String playlistId = stub.id;
                    boolean saveAfterExpanding = false;
                    String[] files = null;
                    String titles[] = null,
                            descriptions[] = null;
                    String trackTypes[] = null;
                    // Resource ids of the arrays of files, titles,
                    // descriptions and track types.
                    int filesResId =
                            intent.getIntExtra(
                                    PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
                                    0);
                    int titlesResId =
                            intent.getIntExtra(
                                    PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
                                    0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId =
                            intent.getIntExtra(
                                    PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String filename =
                            intent.getStringExtra(
                                    PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Only a filename that is not empty allows the save after expanding. A null
                    // filename also passes this test, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                                        saveAfterExpanding);
                    }
                    // Checks the flag set by onStartCommand before any resources are read.
                    if (cancelled) {
                        // Cancels processing when requested and
                        // broadcast an error if cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stub.id);
                    } else if (stub != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the stub's id and name and copies its
                            // description, timestamps and current track, so these carry over into
                            // the expanded playlist.
                            expander = new Playlist.Expander(
                                    stub.id,
                                    stub.name);
                            if (expander != null) {
                                // Each id falls back to 0 when the intent lacks the extra, and
                                // goes straight to getStringArray.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = stub.description;
                                expander.modified = stub.modified;
                                expander.created = stub.created;
                                expander.currentTrack = stub.currentTrack;
                                // Expand the playlist.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the expand wins over any result. playlistId, captured before
                    // expanding, names the playlist in the error.
                    if ((expander != null && expander.isCancelled())) {
                        // Cancels processing when requested and
                        // broadcast an error if cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and is called before
                        // currentPlaylist is replaced.
                        AudioService.playlistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction(
                                    PLAYLIST_MANAGER_BROADCAST_EXPANDED_ACTION);
                            broadcastMessage.addCategory(
                                    android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastMessage.putExtra(
                                    PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            broadcastManager.sendBroadcast(broadcastMessage);
                        }
                        // The save runs after the broadcast and moves the persisted status from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when no expanded playlist was built, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; SAVING is set here and again inside
                // savePlaylist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            } else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach work already running on the worker thread. The cancel intent itself
                // still goes to super, and onHandleIntent ignores it.
                this.cancelled = true;
                // Cancels any running asynchronous tasks.
                if (this.loader != null) {
                    this.loader.state = Playlist.Loader.PlaylistStoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stops the service.
                stopSelf();
            }
        }
        // super queues the intent for the worker thread and returns IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
