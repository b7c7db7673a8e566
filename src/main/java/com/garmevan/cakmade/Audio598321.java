package com.garmevan.cakmade;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button and as both row listeners of the
 * PlaylistAdapter, so all user input ends in onClick, onItemClick, onCreateItemContextMenu,
 * onContextItemSelected or onOptionsItemSelected. Most state lives in fields shared between
 * lifecycle callbacks, receivers and service connections, which run on the main thread;
 * PlaylistCacheTask.doInBackground is the one part that reads these fields from a background
 * thread.
 */
public class Audio598321 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Registered for the ringtone service's set and error actions in onStart and unregistered in
     * onStop, so ringtone results that arrive while the activity is stopped are not seen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garmevan.cakmade.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garmevan.cakmade.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into control updates. Every action is dropped unless
     * isCurrentPlaying holds, so while the service plays some other playlist, or before the
     * service has connected, these controls keep their idle look instead of tracking a foreign
     * track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isCurrentPlaying is also false while audioService or playlist is null, which means
            // broadcasts that arrive before the connection callback are ignored.
            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.garmevan.cakmade.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.garmevan.cakmade.extra.STATE");
                intent.getIntExtra("com.garmevan.cakmade.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the state extra is missing,
                // so the sender must always include a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // seekBar is cleared in onStop and otherwise only set by refreshPlayerUi,
                        // so a Stopped broadcast that arrives first looks the view up itself
                        // before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Only blank out the status if it's not "No Track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // A track is being loaded: the service's now-playing text is shown and the
                    // pause button appears at once, while the bar and time go back to zero because
                    // the previous track's position no longer applies.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // refreshPlayerUi reads the new duration and position and schedules
                    // progressUpdater, and stopTimeBlink makes the time visible again if a pause
                    // left it blinking.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // A pause starts the blink timer, which flips the current time between visible
                    // and invisible until a later state change calls stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change rebinds all rows; recyclerView is assigned in onCreate and is
                // used here without a null check, so this receiver relies on onCreate having run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            } else if ("com.garmevan.cakmade.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra uses the same units as the bar's maximum, which refreshPlayerUi
                    // sets from getDuration; a missing extra reads as 0 and moves the bar to the
                    // start.
                    final int seekPosition = intent.getIntExtra("com.garmevan.cakmade.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;

            } else if ("com.garmevan.cakmade.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garmevan.cakmade.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Otherwise, when the service
                // reports Stopped and the title currently shows something other than the no-track
                // string, the incoming text is replaced by an empty one, so a stopped player shows
                // a blank title rather than the last track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))) ) {
                    // Stopped: clear the status text.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;

            } else if ("com.garmevan.cakmade.broadcast.TRACK_CHANGED".equals(action)) {
                return;

            } else if ("com.garmevan.cakmade.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.garmevan.cakmade.extra.ERROR_MESSAGE");
                // Without a message the current title stays as it is; with one, the error text
                // replaces the title and is kept in statusText like any other title.
                if (message == null) {
                    return;
                }
                setTrackTitle(message);
            }
        }
    }

    /**
     * Handles the replies to loadPlaylist, expandPlaylist and savePlaylist. The manager never
     * sends the playlist inside the intent; the loaded or expanded list is read from
     * Audio598321_PlaylistManager.getCurrentPlaylist, so the reply must be handled before anything
     * else replaces that static value.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before the field is replaced: true when the
                // service exists and either has no playlist at all or is playing one that isSameAs
                // ours, meaning the service should be moved over to the fresh copy.
                boolean podcastPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Save the current repeat and shuffle mode because the one loaded from disk won't
                // have it.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Reads the playlist the manager holds statically; when it is null the current
                // playlist, the list and the indicators all stay untouched.
                Playlist loadedPlaylist = Audio598321_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is given the new list first, keeping its current track where
                    // syncServicePlaylist can find it, and only then is the list redrawn and the
                    // modes shown on the indicators.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving again writes the list back with the repeat and shuffle modes that
                    // were restored onto it above.
                    savePlaylist();
                    if (podcastPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // If it is paused, keep the time blinking.
                    if (audioService != null && isCurrentPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved copy could be loaded, the list is rebuilt
                // from the resource arrays by expansion, which starts the refresh spinner and
                // later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as for a loaded playlist, except that no save is requested,
                // because expandPlaylist already asked the manager to save after expanding, and
                // the player controls are not refreshed here.
                boolean podcastPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Save the current repeat and shuffle mode because the one loaded from disk won't
                // have it.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio598321_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (podcastPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not an expanded list was available, so the refresh spinner never
                // keeps turning after the expansion reply.
                stopRefreshAnimation();

            } else if ("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.garmevan.cakmade.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus doesn't define. Only
                    // ERROR_EXPANDING is acted on, by stopping the spinner that expandPlaylist
                    // started; other error statuses leave the screen as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Constants
    //

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog: DIALOG_TRACK_INFO shows a finished
     * track info sheet, this one the spinner shown while metadata is fetched. Each dialog is built
     * once and reused until removeDialog drops it.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //
    // Input Parameters
    //

    // When false, we can't set the ringtone, notification, or alarm sounds, or share a track.
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    // When false, the share menu item is removed.
    private boolean shareMenuEnabled = true;

    //
    // Activity state
    //

    private boolean retainingConfig;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view was found; it is
     * saved in the instance state and compared with the no-track string to decide when the title
     * may be blanked or replaced.
     */
    private String statusText;
    /**
     * Fixed start values, replaced in onCreate by applyThemeColors when the toolbar theme
     * attribute resolves; secondaryColor is recomputed on every applyThemeColors call.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady with a swatch other than -1, and then painted as the
     * background of the music controls.
     */
    private int swatchColor;
    /**
     * -1 means no colour chosen yet; onCreate replaces it with the default station id, which later
     * picks the station name used in generic share messages.
     */
    int themeColor = -1;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    //
    // Media services
    //

    private AudioService audioService;
    /**
     * audioService above is null until audioConnection connects and again after onDestroy, and
     * most commands do nothing while it is null. serviceBound turns true when the connection
     * arrives and serviceBindPending as soon as bindService is called; onStart binds only when
     * both are false, so a second start before the connection arrives does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Null until cacheConnection connects and again after onStop; actions that need it fall back
     * to intents sent straight to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheSession;
    /**
     * Holds the result of bindService rather than the connection state, so a failed bind leaves it
     * false and onStop won't try to unbind.
     */
    private boolean cacheServiceBound;

    //
    // Broadcast receivers to handle messages from services
    //

    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered through broadcastManager in onStart only when
     * null, and unregistered and nulled in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //
    // Media data
    //

    private Playlist playlist;

    //
    // Interface elements and helpers
    //

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    /**
     * The refresh menu item, kept only when needRefreshAction is true; null before the menu
     * exists, which is when startRefreshAnimation defers its work.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item; set when the resource playlist contains
     * live streams and carried across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * animation once refreshItem is known.
     */
    private boolean startProgressWhenReady;

    /**
     * Compared with a live stream's URI by isNewHtml; a stream whose URI equals it skips the
     * metadata request and shows its info without server details. Restored from and saved to the
     * instance state.
     */
    volatile String lastBadHtml;

    // User interface variables for "Get Track Info" to work right if the device is rotated while
    // those dialogs are being displayed.
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, read from its ScrollView when the state is saved and
     * applied by a posted scrollTo when the dialog is filled again.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the info views only while it is set.
     */
    boolean showingTrackInfo;

    //
    // Media data download
    //

    final class PlaylistCacheTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * The enclosing task brings each playlist row's cache record in line with the files on
         * disk, the network permissions and the player's state, off the main thread; it is started
         * every time the cache service connects, cancelled in onStop, and returns whether any
         * record changed. owner is set right after construction and before execute, and all
         * activity state is read through it.
         */
        Audio598321 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = owner.playlist;
            boolean modified = false;
            if (playlist != null && owner.cacheService != null) {
                // Both connectivity answers are read once for the whole pass, so a network change
                // midway is only seen by the next pass.
                boolean appAllowedToDownload = ConnectivityChecker.isDownloadAllowed();
                boolean appAllowedToPin = ConnectivityChecker.isPinAllowed();

                if (owner.audioService != null) {
                    // When the service plays a different playlist, currentItem is the empty item,
                    // so no row is treated as the current one.
                    boolean podcastPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = (podcastPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();
                    // The size is taken once and the loop checks isCancelled on each step, so
                    // onStop's cancel ends the pass after the row in progress.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        boolean itemIsCurrentItem = item.isSameAs(currentItem);

                        if (owner.cacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // A pinned record loses its pin when downloads aren't allowed or its
                            // file is gone. An unpinned DOWNLOADED record is pinned when its file
                            // is usable, or reset to NONE otherwise. Example: downloads allowed
                            // but the cached file deleted, so isCacheFileAvailable is false and
                            // the record goes back to NONE.
                            if (cacheItem.pinned) {
                                // Clear the flag when the cached file can't be used.
                                if (!(appAllowedToDownload && owner.isCacheFileAvailable(cacheItem.cachePath))) {
                                    owner.cacheService.setItemPinned(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (appAllowedToDownload && owner.isCacheFileAvailable(cacheItem.cachePath)) {
                                    owner.cacheService.setItemPinned(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // Decisions below use the state read at the top of this row, before
                            // any pin or status change just made.
                            CacheItem.CacheState oldState = cacheItem.state;
                            // A queued record only starts downloading while pinning is allowed and
                            // the item is a downloadable, non-live track; otherwise it stays
                            // queued.
                            if (appAllowedToPin && oldState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if ((oldState == CacheItem.CacheState.PLAYING ||
                                    oldState == CacheItem.CacheState.STREAMING) &&
                                    (!podcastPlaying || !itemIsCurrentItem)) {
                                // Only the current item of the playing playlist may stay playing.
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // Mirror the player's state on the current item.
                        if (podcastPlaying && itemIsCurrentItem) {
                            // Example: playing and streaming gives STREAMING, playing from a file
                            // gives PLAYING, paused gives PAUSED, and any other player state
                            // leaves the record as it is without counting as a change.
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setItemStatus(uri, newState);
                            modified = true;
                        }
                    }
                } else {
                    // Without a connected player only the pin rules run; playing and streaming
                    // records are left alone, since no current item can be known.
                    int size = owner.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!owner.cacheService.isItemDownloaded(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                        if (cacheItem.pinned) {
                            if (appAllowedToDownload && owner.isCacheFileAvailable(cacheItem.cachePath)) {
                                continue;
                            }
                            owner.cacheService.setItemPinned(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (appAllowedToDownload && owner.isCacheFileAvailable(cacheItem.cachePath)) {
                                owner.cacheService.setItemPinned(uri, true);
                            } else {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        modified = true;
                    }
                }
            }
            // True when any pin or status was changed; starting a queued download alone does not
            // count.
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; nothing is redrawn after a cancel or when the pass changed
            // nothing.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Replaced each time the cache service connects and cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    //
    // Background Threads
    //

    private final Handler handler = new Handler();
    /**
     * Flipped on each tick of blinkTimer below, which is started when playback pauses and stopped
     * by stopTimeBlink; stopTimeBlink forces the time visible but leaves this flag as it is.
     */
    private boolean blinkVisible = false;
    // Timer for blinking the current time display
    private RepeatingTask blinkTimer = new RepeatingTask(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Each tick shows the time if the flag was set and hides it otherwise,
                        // then flips the flag, so successive ticks alternate visible and
                        // invisible.
                        final boolean visible = blinkVisible;
                        currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !visible;
                    }
                }
            });

    /**
     * The metadata lookup in flight, if any; the progress dialog's cancel and onDestroy cancel it.
     */
    MetadataTask infoTask;
    /**
     * The row whose info is being fetched. It is saved as a parcelable, so after a rotation
     * onPrepareDialog can start the lookup again for the same row.
     */
    AudioItem pendingItem;

    //
    // Functions
    //

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.garmevan.cakmade.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen can be reached only when the material theme is in use.
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the control background alone; the palette goes to applyThemeColors,
     * where -1 means take the colour from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int palette) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(palette);
    }

    //
    // Analytics
    //

    private static String getEventName() {
        // Lower-casing the literal gives the fixed name audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598321_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Receives the outcome of a metadata lookup. The task fields are cleared at once, and the rest
     * is posted to the handler because removeDialog and showDialog must run on the main thread.
     * The fields filled here are the ones onPrepareDialog copies into the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // The comparison with none() is by reference, so only that exact shared object
                    // counts as having no server info.
                    if (info != null && info != ShoutcastInfo.none()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title Morning Show and stream song title Tune One give the
                        // item title, two line separators, then Tune One; an empty song title
                        // leaves just the item title.
                        infoTitle = (info.getSongTitle().length() > 0) ? // stream track title
                                item.title + newline +
                                        newline +
                                        info.getSongTitle() :
                                item.title;

                        // Builds five lines: online or offline from a non-zero server status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, joined by the system line separator.
                        shoutcastInfo =
                                (getString(info.serverStatus != 0 ? // server status
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) + newline +
                                        (getString(R.string.metadata_current_listeners, // current / unique listeners
                                                info.currentListeners, info.uniqueListeners)) + newline +
                                        (getString(R.string.metadata_peak_listeners, // peak listeners
                                                info.peakListeners)) + newline +
                                        (getString(R.string.metadata_max_listeners, // max listeners
                                                info.maxListeners)) + newline +
                                        (getString(R.string.metadata_bitrate, // bitrate
                                                info.bitrate));
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A fresh lookup always opens the sheet scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO); // from main thread only
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Forgets the finished track info lookup. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Drops a built info dialog, so that showDialog builds it again from the fields. */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Opens the info dialog at the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the share text for one track inside the listening_to string. Examples: title Song
     * with artist A and year 1999 gives Song (A, 1999); title Song with only album B gives Song
     * (B); no title but a URI gives the URI alone; a null item gives an empty track text that is
     * still wrapped.
     */
    private String describeItem(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                trackTitle = audioItem.title;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the present parts are joined with a comma in that fixed order.
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Web-address items always carry their URI after the title, separated by one
                // space.
                if (audioItem.isWebAddress()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    //
    // Custom Overrides
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else because onStart registers its receivers through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio598321_activity_title);

        // Initialize controls and buttons

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a stub; NO_ID lets the inflated root keep the id given in
        // its own layout rather than taking a new one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here, and updatePlayPauseButtons looks them up again if they are
        // still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the list that adapter changes won't change its own size, so
        // notifyDataSetChanged only rebinds rows.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorHelper.getDefaultStationId(this);
        }

        boolean trackInfoOnScreen = false;
        // Restores the info dialog and title state from before a rotation. A saved pending item
        // means a lookup was in progress, which also counts as the info being on screen.
        if (savedInstanceState != null) {
            // Track info pop-up
            trackInfoOnScreen = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoOnScreen;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable gives null when no lookup was pending.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoOnScreen = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            // The spinner flag, refresh-item flag and expandability come back from the bundle, so
            // the recreated menu matches the old one.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track to play automatically.

        Intent intent = getIntent();
        // AutoPlayTrack is the index of a track to start once both the playlist and the service
        // are ready; -1, the default, means none. It is consumed by the service connection or by
        // refreshPlaylistView, whichever finds both present.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist data.

        pendingExpand = false;
        // Three paths: a load or expansion already running in the manager is left to finish and
        // answer by broadcast, restarting the spinner if it is an expansion; a playlist with live
        // streams is loaded from its saved file; any other playlist is built here from the
        // resource arrays.
        if (Audio598321_PlaylistManager.isLoading(this)) {
            // Without saved state the flags are worked out from the track type and file arrays;
            // with saved state the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.containsLiveStreams(this,
                        R.array.Audio598321_track_types, R.array.Audio598321_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio598321_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.containsLiveStreams(this,
                    R.array.Audio598321_track_types, R.array.Audio598321_track_files);
            if (playlistExpandable) {
                // We have some live streams, we have to expand the playlist.
                needRefreshAction = true;
                // While track info is showing or being fetched the maximum age passed is 0 instead
                // of one day.
                loadPlaylist(
                        // If it's been less than 24 hours, consider it good...
                        (this.showingTrackInfo || trackInfoOnScreen) ? 0 : DateUtils.DAY_IN_MILLIS // 86400000ms or 24 hours
                );
            } else {
                // No live streams, build the playlist right now.
                Playlist.Expander expander = new Playlist.Expander(this);
                // Uses the same path as expandPlaylist; the source, modes and activity class name
                // are set before build, and the modes come from the saved preferences.
                expander.path = "Audio598321/playlist_0";
                Playlist.Expander loaded = expander
                        .addTracks(this,
                                R.array.Audio598321_track_files,
                                R.array.Audio598321_track_titles,
                                R.array.Audio598321_track_descriptions,
                                R.array.Audio598321_track_types
                        );
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                // refreshPlaylistView creates the adapter; with the service usually not connected
                // yet, any auto-play waits for the connection callback.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }

        // Prepare to play audio

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads, if they're enabled.

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * On API level M and later the write-settings grant is a special permission checked with
     * Settings.System.canWrite; earlier levels need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; a null URI gives false, so such a
     * stream opens its info without a metadata task.
     */
    private boolean isNewHtml(String mediaURL) {
        if (mediaURL != null && !mediaURL.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * False when the cache service isn't connected or the name is null or empty; otherwise the
     * name is resolved to a full path by the cache service and checked on disk.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    private int lastRotation = -1;
    /**
     * One checker shared by all instances of this activity.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * True when the resource playlist contains live streams; only then is the playlist saved in
     * onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private static boolean isFirstRun = true;

    /**
     * A colour of -1 asks for the toolbar theme's primary colour, leaving primaryColor unchanged
     * if the theme attribute doesn't resolve; any other value is used directly. secondaryColor
     * starts as the primary and is replaced by the theme's secondary colour, with the primary
     * passed in as the fallback.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, com.garmevan.cakmade.R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        // For items that should not be so pronounced.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            do {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), secondaryColor);
            }
            while (false);
        }

        // Transport buttons, title and both times take the primary colour; shuffle and repeat
        // start with the secondary colour until updateShuffleIndicator or updateRepeatIndicator
        // tints them by mode.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView rewindIcon = (ImageView) findViewById(R.id.prev);
        if (rewindIcon != null) {
            rewindIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView forwardIcon = (ImageView) findViewById(R.id.next);
        if (forwardIcon != null) {
            forwardIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Called only the first time an id is shown, or again after removeDialog; later showDialog
     * calls reuse the same dialog and only run onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(Audio598321.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio598321.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later state save records
                                // the sheet as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;


            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio598321.this);
                dialog = progressDialog;
                // Set dialog properties
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog so the next
                // request builds it anew; once the task has finished and cleared infoTask, this
                // does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface inDialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before every display of a managed dialog, including the automatic redisplay after a
     * rotation. For the info sheet it copies the info fields into the views; for the progress
     * dialog it starts the metadata lookup for pendingItem, which is why a redisplayed progress
     * dialog fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows the no-title string instead.
                            titleText.setText((infoTitle != null && infoTitle.length() > 0) ?
                                    infoTitle : getString(R.string.track_has_no_title));
                        }
                        // Each section below has a heading, a divider line and a text view; all
                        // three are shown when its field is non-empty and set GONE otherwise, so
                        // empty sections take no space. Every view is looked up and null-checked
                        // on its own.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView itemText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (itemText != null) {
                                itemText.setText(infoArtist);
                                itemText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (itemText != null) {
                                itemText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        itemText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (itemText != null) {
                                itemText.setText(infoAlbum);
                                itemText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (itemText != null) {
                                itemText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        itemText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (itemText != null) {
                                itemText.setText(infoYear);
                                itemText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (itemText != null) {
                                itemText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        itemText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (itemText != null) {
                                itemText.setText(infoShoutcast);
                                itemText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (itemText != null) {
                                itemText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(infoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; the saved offset is only applied
                                // when a description is shown.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Picks the lookup by item kind. Live streams use a stream task unless their URI
                // equals lastBadHtml, in which case the sheet opens without server info. Packaged
                // assets are opened as file descriptors, and any other item is read by URI with a
                // file task.
                if (pendingItem != null) {
                    // The metadata is loaded by a task that can be canceled together with the dialog.
                    final AudioItem item = pendingItem;
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio598321_TrackLoadListener(this, item));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.none());

                        }

                    } else {
                        pendingItem = item;
                        final Audio598321_InfoCallback infoCallback = new Audio598321_InfoCallback(this, item);
                        if (item.isAsset()) {
                            final AssetMetadataTask metadataTask = new AssetMetadataTask(infoCallback);
                            infoTask = metadataTask;
                            AssetFileDescriptor assetFd = null;
                            try {
                                String filename = item.uri;
                                String foldername = playlist.folder;
                                // Example: folder music and file a.mp3 give music/a.mp3; a null or
                                // empty folder leaves just a.mp3.
                                final String pathname = (foldername != null && ! "".equals(foldername)) ?
                                        (foldername + "/" + filename) : filename;
                                // openFd throws IOException when the asset can't be opened; the
                                // catch below clears the lookup state and posts the reset task for
                                // the item.
                                assetFd = getAssets().openFd(pathname);
                                metadataTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio598321_TrackResetTask(this, item));
                                }
                            }
                        } else {
                            final FileMetadataTask metadataTask = new FileMetadataTask(infoCallback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so an error task is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio598321_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each time the screen leaves the foreground the list position and player state are written to
     * the activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Reads the row saved by saveListPosition, defaulting to the first row, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when there is none, along with the playlist's state
     * name and current index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Update the save-state as well
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded by its own flag
     * or field, so calling onStart again before onStop doesn't bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The bind intent carries the start action and player type 0, the same type sent with
            // play commands.
            Intent bindIntent = new Intent("com.garmevan.cakmade.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.garmevan.cakmade.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // A failed bind returns false, so onStop won't try to unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmevan.cakmade.broadcast.STATE_CHANGED");
            filter.addAction("com.garmevan.cakmade.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garmevan.cakmade.broadcast.POSITION_CHANGED");
            filter.addAction("com.garmevan.cakmade.broadcast.TRACK_CHANGED");
            filter.addAction("com.garmevan.cakmade.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.garmevan.cakmade.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garmevan.cakmade.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garmevan.cakmade.Audio598321.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this shows the idle no-track state until
        // the connection arrives.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache pass, unbinds both services, unregisters the receivers, drops cached views and
     * stops the blink and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio598321_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again. A bind still waiting for
        // its connection is undone too.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are cleared so the lookups after a restart find the current views.
        trackTitleView = null;
        seekBar = null;

        stopTimeBlink();
        stopRefreshAnimation();
    }

    /**
     * A running lookup is cancelled and the service reference dropped before the superclass tears
     * the activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads with a
     * one-day maximum age, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio598321_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match those read back in onCreate. The scroll offset is taken from the live view only
     * while the info sheet is showing; otherwise no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Remember a sound request across permission prompts: the code is 1 for ringtone, 2 for
     * notification and 3 for alarm, the type holds the track index, and -1 in either means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Sets the sound once storage write permission is present. Without it, a rationale dialog may
     * first be shown, then the system prompt is opened with the same code as its request code, so
     * onRequestPermissionsResult can tell which sound was wanted. Example: code 2 with permission
     * already granted calls setRingtone with the track index and TYPE_NOTIFICATION.
     */
    private void setSoundWithPermission(int code, int type) {
        pendingRequestCode = code;
        pendingRequestType = type;
        if (
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Confirming the rationale sends the stored code; declining or cancelling clears
                // the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio598321.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else {
            // Permission already granted: the sound is set immediately and the pending request is
            // cleared.
            switch (code) {
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Opens the system screen where the user lets this package change system settings; the answer
     * comes back to onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, and the code and
     * track are kept until then.
     */
    private void requestWriteSettingsPermission(int code, int type) {
        pendingRequestCode = code;
        pendingRequestType = type;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                            {
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.garmevan.cakmade"));
                                startActivityForResult(writeSettings, PERMISSION_REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * After the settings screen closes the grant is checked again. If granted and a request is
     * pending, the flow continues into the storage permission step; otherwise the request is
     * dropped. Example: ringtone on track 4 stores 1 and 4, and on return
     * setSoundWithPermission(1, 4) runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingRequestType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the sound codes. An empty result array, as from an interrupted
     * request, counts as denied. The pending request is cleared for every code, including ones
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Swaps the refresh item's view for the spinner layout; before the menu exists the request is
     * remembered in startProgressWhenReady instead.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The share item is forced into the toolbar or removed according to shareMenuEnabled; the
     * refresh item is kept only when needRefreshAction is set, and a deferred spinner request is
     * replayed once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the current modes. Example: SEQUENTIAL checks shuffle
     * off and any other shuffle mode checks shuffle on; ONE_TRACK and ALL_TRACKS check their own
     * entries and anything else checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem modeItem = sub.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                int id;
                switch(getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stops the blink and leaves the time visible; it only acts once currentTimeView has been
     * looked up by setCurrentTime.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar is looked up anew on each call. When the service plays this playlist the bar is
     * enabled and, once the player is prepared, given the duration as its maximum plus the current
     * position and total time, with -1 from the service shown as 0:00. Otherwise the whole player
     * area is reset to the idle no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when no title view is cached, no
                    // status is recorded, or the status is the no-track string, so an error or
                    // existing title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        // Only update the progress while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. Only drags by the user seek, and
                // only while this playlist is still the one playing; the time text follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows while the service is playing, the play button otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // In the idle state all rows are rebound as well.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every second while the service is playing and stops once playback ends or the
     * service or bar is gone. A position of -1 is passed to the bar, which clamps progress to its
     * range, and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up once and caches it; nothing happens while the view isn't in the layout.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is recorded in statusText even when no title view exists, so it still reaches the
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Runs when the audio service connects. The service instance is taken from the binder, the
     * controls are refreshed, a paused player restarts the blink, and the playlists are
     * reconciled: an empty service gets ours, the same playlist makes us adopt the service's
     * instance, and a different one is left playing. Any pending auto-play then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isCurrentPlaying()) {
                // refreshPlayerUi doesn't start the blink, so a player that is already paused when
                // the connection arrives needs it started here.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has an empty playlist, so give it ours.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance lets the activity and service share
                            // one object, so its current index and state stay in step; the adapter
                            // is pointed at it too.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        // As in refreshPlaylistView, only if stopped, or paused on a different
                        // playlist.
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        // Cleared even when playback did not start, so a track is auto-played at
                        // most once per launching intent.
                        autoPlayTrack = -1;
                        pendingExpand = false;
                    }
                    else if (pendingExpand) {
                        playTrack(0);
                        pendingExpand = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; serviceBindPending stays set, so onStart won't bind
            // again until onStop has unbound.
            serviceBound = false;
        }
    };


    /**
     * Each connection selects the shared cache file, calls mergeAndDeleteCache with the
     * activity-specific cache file name, and starts a fresh reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio598321_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Audio598321.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Moves the playlist cursor to the track, then asks the service to play it. The item comes
     * from the adapter; without an item or a service only the cursor moves. The service gets the
     * current playlist first so the index refers to the right list.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            // Make sure that the audio service has the latest version of the playlist.
           audioService.setPlaylist(playlist);
           audioService.startPosition = 0;
           audioService.setAutoResume(false);
           Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The cached title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            // If the service is not bound, it is bound again with the same play intent and the
            // controls refresh when the connection arrives.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The service counts as playing this screen's list whenever its playlist isSameAs ours,
     * whatever its playback state; false while either is null.
     */
    private boolean isCurrentPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads REPEAT_MODE from the named preferences, defaulting to OFF when missing; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return mode;
    }

    /**
     * The saved preference wins; the playlist, the service and OFF are used in that order only
     * when no preference object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as the repeat mode but under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named file shared by the mode settings, separate from the per-activity preferences used
     * for the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garmevan.cakmade.AudioActivity", MODE_PRIVATE);
    }

    //
    // Playlist handling
    //

    private void savePlaylist() {
        // The playlist is handed over through the manager's static current playlist, and the save
        // action and file name go to the manager service.
        Intent intent = new Intent("com.garmevan.cakmade.Audio598321.PlaylistManager.action.SAVE", null, this,
                Audio598321_PlaylistManager.class);
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILENAME", "Audio598321_playlist.json");
        Audio598321_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to load the saved file, passing maxAge in milliseconds as its age
     * limit; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garmevan.cakmade.Audio598321.PlaylistManager.action.LOAD", null, this,
                Audio598321_PlaylistManager.class);
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILENAME", "Audio598321_playlist.json");
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying the path, source, modes and activity class but no
     * added tracks, and passes the resource array ids for it to fill. SAVE_AFTER_EXPANDING is sent
     * as true, and the expansion reply handler does not save again. The spinner runs until
     * PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garmevan.cakmade.Audio598321.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio598321_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Audio598321/playlist_0";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio598321_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILES_RES_ID",
                (com.garmevan.cakmade.R.array.Audio598321_track_files));
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.TITLES_RES_ID",
                (com.garmevan.cakmade.R.array.Audio598321_track_titles));
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                (com.garmevan.cakmade.R.array.Audio598321_track_descriptions));
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                (com.garmevan.cakmade.R.array.Audio598321_track_types));
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILENAME", "Audio598321_playlist.json");
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service has no playlist the new
        // one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list doesn't match ours, it is handed the new list only if
                // the new list is the same playlist; otherwise it keeps playing its own and
                // nothing changes.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise that item is looked up in the new list, first as an item and
                    // then by URI. Example: the current track sits at index 3 in the old list and
                    // at 5 in the new one, so the new list's cursor becomes 5; if it isn't found,
                    // the new list keeps its own cursor.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is carried over so the new list reports the same state as the
                // one it replaces.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean pendingExpand;
    private int autoPlayTrack = -1;

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action handled in onContextItemSelected and its item id
        // carries the row index. Invalid rows get no menu.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // The ringtone entry needs telephony; notification and alarm entries don't.
            if (hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // Downloads follow the item's cache state; the playing row can be paused, stopped or
        // played from the start.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a connected cache service the empty cache record is used. A queued or
            // downloading item offers cancel, a usable cached file offers delete, and anything
            // else offers download-and-play and download.
            CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (isCacheFileAvailable(cacheItem.cachePath)) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        // The current track is the cursor row of this playlist while the service plays it. While
        // playing, that row offers pause, stop and play from start; otherwise a single play entry
        // is added, in group 14 for the current row and 15 for others, both handled alike.
        boolean currentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        if (currentTrack && audioService.isPlaying()) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_play_from_start);
        } else {
            menu.add(currentTrack ? 14 : 15, index, 0, R.string.audio_context_menu_play);
        }
    }

    /**
     * Without a telephony manager the device is assumed to have telephony; otherwise any phone
     * type other than NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The item id is the row index from onCreateItemContextMenu, and -1 goes to the superclass.
     * Example: choosing the notification sound on row 2 gives group 2 and id 2, which runs the
     * write-settings check and then setSoundWithPermission(2, 2).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a sound needs two grants: write-settings first, through the settings screen,
            // then storage write permission.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    else {
                        setSoundWithPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // notification
                if (notificationSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    else {
                        setSoundWithPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm
                if (alarmSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    else {
                        setSoundWithPermission(3, trackIndex);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    AudioItem audioItem = null;
                    Intent shareIntent = null;
                    String shareMessage = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareMessage = describeItem(audioItem);
                            // If the description is empty the generic station message is shared.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ColorHelper.getStationName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the lookup.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the track and plays it when done. A play intent for this row is wrapped in
            // an immutable PendingIntent for the cache service; it carries the playlist id, the
            // manager's action prefix, the title and a pending intent that loads the saved
            // playlist file. Fresh ids from IdGenerator keep each PendingIntent from replacing an
            // earlier one.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.nextId();
                        Playlist podcastPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        final Intent notificationIntent = new Intent("com.garmevan.cakmade.audio.action.PLAY", null, this, AudioService.class);
                        notificationIntent.putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", trackIndex);
                        notificationIntent.putExtra("com.garmevan.cakmade.extra.PLAYER_TYPE", 0);
                        if (podcastPlaylist != null) {
                            notificationIntent.putExtra("com.garmevan.cakmade.extra.PLAYLIST_ID", podcastPlaylist.id);
                        }
                        notificationIntent.putExtra("com.garmevan.cakmade.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio598321_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            notificationIntent.putExtra("com.garmevan.cakmade.extra.TITLE", trackTitle);
                        }
                        final Intent loadPlaylistIntent = Audio598321_PlaylistManager.createLoadIntent(this,
                                "Audio598321_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                        notificationIntent.putExtra("com.garmevan.cakmade.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.app.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, through the connected service or, failing that, a start intent with
            // autoplay off.
            case 12: // download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            final Intent downloadIntent =
                                    new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.app.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a connected cache service; otherwise the choice is ignored.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop check again that the row is still the current track of the playing
            // list, since playback may have moved on after the menu opened.
            case 16: // pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the current track the player seeks to 0 and the stored progress is reset; for
            // other rows only the stored progress is reset, which needs the cache service. Rows
            // are redrawn only when something changed.
            case 18: // seek to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the service, or with a start intent when the service
            // isn't connected.
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent =
                                    new Intent("com.example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.app.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

        default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the service the current playlist and plays its cursor row, or row 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garmevan.cakmade.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service isn't playing this list, previous and next only move the local
            // cursor and redraw, so the next play starts from there; otherwise the service skips.
            // isCurrentPlaying is false while audioService is null, so the service branch always
            // has a service.
            if (!isCurrentPlaying()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio598321.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                final Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio598321.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (!isCurrentPlaying()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio598321.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                final Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio598321.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a
            // toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode){
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        // Refresh saves the list position before re-expanding, so refreshPlaylistView can scroll
        // back to the same row when the new playlist arrives.
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio598321.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(Audio598321.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries don't mark the item handled, so the superclass still receives
            // them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.share) {
            // The share text comes from the prepared player when there is one, then from the
            // playlist's cursor row, and last from the generic station message.
            String audioTitle;
            Intent shareIntent = null;
            String shareMessage = "";
            if (audioService != null && audioService.isPrepared()) {
                // When a track is loaded, share its title and, if it has one, its web address.
                audioTitle = audioService.getNowPlayingText();
                // The now-playing text is used unless it is empty or the no-track string; a
                // web-address item adds its URI after one space.
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, audioTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebAddress()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += audioItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareMessage = describeItem(playlist.getCurrentItem());
            }

            // If nothing else worked, show a more "generic" message.
            if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to,
                        ColorHelper.getStationName(this, themeColor));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(shareIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Kept apart from the storage request codes 1 to 3; only onActivityResult checks it.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Checks that external storage is mounted, the index is valid, the item isn't a live stream
     * and, for ringtones, that the device has telephony, showing a toast and stopping at the first
     * failure. The item, playlist folder and RingtoneManager type then go to SetRingtoneService,
     * whose replies arrive as the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.garmevan.cakmade.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.garmevan.cakmade.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.garmevan.cakmade.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and
     * setRingtone only receives those three.
     */
    private String getSoundTypeName(int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, stores the
     * preference with a synchronous commit and shows msg as a toast when non-empty; the options
     * menu passes null, so it shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        // Write the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * Sets the mode on both the local and the service playlists. Switching on shuffles the local
     * list, and the service list is shuffled separately only when there is no local list or its
     * tracks differ, so a shared list with the same tracks isn't shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Write the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is kept and reused, so rapid mode changes replace its text instead of queuing
     * several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the primary colour; any other mode resets the icon and tints it
     * with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the primary colour, and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which argument;
     * dismissing by back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio598321.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * show means playing, and is forced false unless the service plays this list, so exactly one
     * of play and pause is visible. Example: show true while the service plays another playlist
     * still leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = (show && isCurrentPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the adapter on first use with this activity as its listeners, or points the existing
     * one at the current playlist, then restores the saved scroll row. If the service is already
     * connected, a pending auto-play starts here, but only when the player is stopped or paused on
     * a different playlist; the index is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio598321
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean podcastPlaying =
                        (playlist.isSameAs(audioService.getPlaylist()));
                // Auto-play only if stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !podcastPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingExpand = false;
            }
            else if (pendingExpand) {
                boolean podcastPlaying =
                        (playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped() || (audioService.isPaused() && !podcastPlaying)) {
                    playTrack(0);
                }
                pendingExpand = false;
            }
        }
    }
}
