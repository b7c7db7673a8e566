/*
 * Background player for one playlist at a time. onStartCommand turns PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS intents into calls on a single MediaPlayer. Every state change is sent as a local
 * broadcast, copied into the playlist and reflected in the foreground notification. A PLAY for a
 * playlist the service does not hold is parked until playlistLoaded, playlistExpanded or
 * setPlaylist delivers that playlist. Downloaded copies in the audio cache are played instead of
 * the network address, and the cache also records where such a track was paused.
 */
package com.garmevan.cakmade;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer in the background and tells the screens what it
 * does through local broadcasts. It runs in the foreground, with a notification, while a track is
 * loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies the state into Playlist.state and sends it by name in EXTRA_STATE, so
     * receivers rebuild it from the name and renaming a constant changes the broadcast.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * onStartCommand matches these strings with equals, and serviceIntent uses them for the
     * notification buttons.
     */
    private static final String ACTION_PREFIX = "com.garmevan.cakmade.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.garmevan.cakmade.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT added by
     * broadcast(), so only receivers in this process get it.
     */
    private static final String BROADCAST_PREFIX = "com.garmevan.cakmade.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String NOTIFICATION_CHANNEL = "com.garmevan.cakmade.audio.playback";

    /** The cache file both screens select; AudioCacheService keeps its map registered under it. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /* The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts (ms). */
    public int startPosition;

    /**
     * playlistLoaded and playlistExpanded post through this handler, so whichever thread calls
     * them, the pending check and play run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * prepare replaces this with a fresh MediaPlayer for each track. onPrepared and onCompletion
     * ignore callbacks from any other instance by comparing against this field.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * This is true only from onPrepared until the next releasePlayer. getDuration,
     * getCurrentPosition and seekTo check it before touching player.
     */
    private boolean prepared;
    /**
     * setDataSource sets this to true only for a web address that has no cached copy.
     */
    private boolean streaming;
    private boolean autoResume;
    /**
     * Records whether startForeground has been called and not undone, which tells
     * updateNotification whether to call notify or startForeground.
     */
    private boolean foreground;
    /* A PLAY for a playlist the service does not hold waits here for that playlist. */
    private String pendingPlaylistId;
    /**
     * A value of -1 means no explicit index, so play falls back to the current track or the first
     * one.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The static playlist callbacks reach the service through this field. onDestroy clears it,
        // so later calls do nothing.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds the service only through a weak reference.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, so it only returns START_NOT_STICKY.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming another playlist, or arriving before any playlist is set, is parked. A
            // PLAY without an id, or for the playlist already held, plays at once. For example,
            // while holding "a", a PLAY for "b" at index 3 stores "b" and 3 and sends the load
            // intent.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // With START_NOT_STICKY, the system does not recreate a killed service to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    /** The manager has read a playlist from its file: play it if a PLAY waits for it. */
    public static void playlistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the null check and the post use the same instance.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs on the main thread when the post executes, so a PLAY for
                    // another playlist that arrived in between replaces this one.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }

    /** The manager has expanded a playlist: play it if a PLAY waits for it. */
    public static void playlistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both callbacks match the same way. Whichever arrives first starts playback,
                    // and setPlaylist clears the pending id, so the other then no longer matches.
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Without a load intent, the parked PLAY waits for some other caller to deliver the
        // playlist.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent will never deliver the playlist, so the parked PLAY is
                // dropped and an error is broadcast instead.
                pendingPlaylistId = null;
                broadcastError(e.getMessage());
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; plays the waiting track when it is the playlist a PLAY waits for. */
    public void setPlaylist(Playlist newPlaylist) {
        // The playlist is replaced even when no PLAY waits for it. The player keeps its current
        // item until the next prepare.
        playlist = newPlaylist;
        if (newPlaylist != null && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            // play validates the stored index, so -1 or an out-of-range value picks the current
            // track or the first one.
            play(pendingTrackIndex);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    /** The title of the track being played, empty when there is none. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** With true, the next track starts where the cache kept its position instead of startPosition. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Length of the prepared track (ms), -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Position in the prepared track (ms), -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track comes over the network. */
    public boolean isStreaming() {
        // The streaming field keeps its value until the next setDataSource, so the Stopped test is
        // what makes this false after a stop.
        return streaming && state != PlaybackState.Stopped;
    }

    /** Moves within the prepared track, or sets where the next one starts. */
    public void seekTo(int millis) {
        // Before preparation finishes, the value goes into startPosition. onPrepared applies it
        // and then resets it to 0.
        if (prepared) {
            player.seekTo(millis);
            final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        } else {
            startPosition = millis;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The playlist object itself is changed, so the new mode applies to its later moves.
            // Without a playlist, the call is ignored.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /*
     * Plays the playlist's track at the index (-1: the current track, else the first). The paused
     * current track resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // For example, index 7 on a 5-track list with current index 2 plays track 2. With no valid
        // current index, it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Only a paused player that is still prepared with the same track resumes in place.
        // Anything else reloads the track, so a PLAY on the playing track restarts it.
        if (state == PlaybackState.Paused && prepared && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    private void prepare(AudioItem item) {
        // The old player is released before the new one is made, so two never play at once, and
        // prepared becomes false.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED is sent before the data source is set, so it goes out even when the track
        // then fails to open.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        try {
            setDataSource(player, item);
        } catch (IOException | RuntimeException e) {
            // If the track cannot be opened, playback stops and the next track is not tried.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        // Preparing is broadcast, and the notification shown, before prepareAsync. Its outcome
        // arrives later in onPrepared or onError.
        setState(PlaybackState.Preparing);
        final Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcastManager.sendBroadcast(intent);
        player.prepareAsync();
    }

    /* The cache map when it holds a downloaded copy of the item that is on disk, else null. */
    private static AudioCacheMap getCacheHolding(AudioItem item) {
        // Only the map registered under CACHE_FILE is consulted. If AudioCacheService has none
        // under that name, nothing counts as cached.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // A cache entry whose file is missing from disk is ignored, and the item's own uri is used
        // instead.
        return (cache != null && item != null && item.isDownloadable() && cache.isItemCached(item.uri)
                && new File(cache.getItemPath(item.uri)).exists()) ? cache : null;
    }

    /**
     * Points the player at the item's audio: an asset in the playlist's folder, the downloaded
     * copy the cache holds, or a file path or web address, which is then streamed.
     */
    void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            final String folder = playlist != null ? playlist.folder : null;
            // Asset paths are relative to the playlist's folder when it has one, so folder "music"
            // and uri "a.mp3" open "music/a.mp3".
            final AssetFileDescriptor descriptor = getAssets().openFd(
                    folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                // The descriptor can be closed once setDataSource returns, because MediaPlayer
                // keeps what it needs from it.
                descriptor.close();
            }
        } else {
            final AudioCacheMap cache = getCacheHolding(item);
            // Only a web address with no cached copy counts as streaming; a local file path does
            // not.
            streaming = cache == null && item.isWebAddress();
            mediaPlayer.setDataSource(cache != null ? cache.getItemPath(item.uri) : item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        final AudioCacheMap cache = getCacheHolding(currentItem);
        if (autoResume && cache != null) {
            // progress is a whole percentage of the duration, so 40 on a 300000 ms track starts
            // playback at 120000 ms. This replaces any startPosition set through seekTo.
            startPosition = cache.getCacheItem(currentItem.uri).progress * mediaPlayer.getDuration() / 100;
        }
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        // startPosition is reset so the offset applies to this track only.
        startPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player || playlist == null) {
            return;
        }
        // TRACK_COMPLETED is passed to the playlist's next. If the resulting index is invalid,
        // playback stops instead of loading another track.
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is read before releasePlayer. currentItem stays set, so getNowPlayingText
        // still returns it afterwards.
        final String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Any state other than Playing is ignored, including Preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The cache keeps where a downloaded track was paused, for auto-resume.
            final AudioCacheMap cache = getCacheHolding(currentItem);
            if (cache != null && player.getDuration() > 0) {
                // The position is stored as a whole percent: 95000 of 300000 ms saves 31. With
                // autoResume on, onPrepared turns that back into 93000 ms.
                cache.setItemProgress(currentItem.uri, player.getCurrentPosition() * 100 / player.getDuration());
            }
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /* NEXT and PREVIOUS: the playlist moves on and its new current track plays. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            // MANUAL tells the playlist this is a user skip, not a finished track. The new current
            // item is then prepared.
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        prepare(playlist.getCurrentItem());
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player, so the getters return -1.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist also carries the state, so whoever holds the playlist can read it
            // without the service.
            playlist.state = newState;
        }
        final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
        // Every state change refreshes the notification, which also moves the service into or out
        // of the foreground.
        updateNotification();
    }

    private void broadcastError(String message) {
        final Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /* In the foreground with the notification while a track is loaded; out of it when stopped. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                // Passing true removes the notification as well as leaving the foreground.
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null && playlist.name != null ? playlist.name : getString(R.string.app_name))
                .setContentIntent(openScreenIntent())
                .setOngoing(state != PlaybackState.Paused)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The first button toggles: Play when paused, and Pause otherwise, including while
        // Preparing.
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), serviceIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), serviceIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), serviceIntent(ACTION_NEXT));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), serviceIntent(ACTION_STOP));
        final Notification notification = builder.build();
        // Once the service is in the foreground, later updates replace the notification under the
        // same id instead of calling startForeground again.
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, notification);
        } else {
            startForeground(R.id.audio_playback_notification, notification);
            foreground = true;
        }
    }

    private PendingIntent serviceIntent(String action) {
        // The intent names this service explicitly, and the action's hashCode serves as the
        // request code for each button.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                pendingIntentFlags());
    }

    /* Opens the screen of the playlist being played. */
    private PendingIntent openScreenIntent() {
        Intent intent = null;
        // A playlist that names its screen opens that screen. Otherwise the app's launch intent is
        // used, and with neither the notification gets no content intent.
        if (playlist != null && playlist.activityClassName != null) {
            intent = new Intent().setClassName(this, playlist.activityClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent == null) {
            return null;
        }
        // NEW_TASK is required to start an activity from a service. SINGLE_TOP reuses the screen
        // when it is already on top, and the fromNotification extra lets it tell it was opened
        // from here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromNotification", true);
        return PendingIntent.getActivity(this, 0, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_IMMUTABLE is added only on API 23 and later. UPDATE_CURRENT replaces the extras of
        // a matching PendingIntent that already exists.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
