/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * handles downloads. The playlist comes either straight from resource arrays or, when those
 * include live streams, from a separate playlist manager service that loads, expands and saves it
 * as JSON and answers with local broadcasts. Binding and receiver registration happen in onStart
 * and are undone in onStop. The service connection, the broadcast receivers and the playlist
 * callbacks all share the playlist, audioService and cacheService fields. Shuffle and repeat
 * choices persist in shared preferences, and a row's context menu offers ringtone setting,
 * sharing, track info and download actions, some gated by permissions and others by cache state.
 */
package com.garmevan.cakmade;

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
 * Implements the row click and row context-menu callbacks of PlaylistAdapter, so the adapter built
 * in refreshList reports taps and long-presses back here, and the click listener for the playback
 * controls wired in onCreate.
 */
public class Audio598323 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean sAutoPlayEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity's theme matches
     * the "material" theme before offering navigation to the parent.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate fills it from ColorHelper.getDefaultStationId; the share actions use
     * it to look up a station name when no track text is available.
     */
    int stationId = -1;
    /**
     * Vertical scroll of the track info dialog, saved with the instance state and reapplied after
     * the description is laid out in onPrepareDialog; showTrackInfo and prepareTrackInfoDialog
     * reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text the track info dialog (id 2) shows; showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and they survive rotation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before showDialog(3) and cleared when the lookup
     * ends or is cancelled. A non-null value saved in the instance state makes onCreate treat the
     * restart as a lookup in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; it is cancelled and cleared when the progress dialog is cancelled
     * and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Read by isUsableUrl: a live stream whose uri equals this value gets basic info without a
     * stream query. It is volatile and carried across restarts under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate; many methods call recyclerView.getAdapter() without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in onPause and to scroll back to it in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * Ringtone request waiting on a permission: the code is 1, 2 or 3 for ringtone, notification
     * or alarm, and the index is the playlist row. Both stay set while a permission dialog or the
     * system settings screen is open and return to -1 once the request is finished or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    /**
     * True when the resource track list contains live streams; such a list goes through the
     * playlist manager service, which loads, expands and saves it, instead of being built in
     * place, and it also enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * Set false in onCreate; when true, track 0 is played once the service and the playlist are
     * both available, by onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    /**
     * serviceBound tracks a live connection while bindRequested marks a bind call still awaiting
     * onServiceConnected; onStart checks both so it never binds twice, and onStop unbinds when
     * either is set because a pending bind also has to be released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Refresh menu item, non-null only while the menu keeps it (needRefresh); its action view is
     * swapped for a spinner layout while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was requested before the menu existed; onCreateOptionsMenu then starts
     * it. Saved as "StartProgressWhenActionReady" so a rotation keeps the pending request.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set for playlists with live streams in onCreate
     * and restored after a restart.
     */
    private boolean needRefresh;
    /**
     * Visibility the time blinker applies on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction, so it posts to the main thread's looper; showTrackInfo
     * and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" file, the older
     * per-activity cache file is merged into it and deleted, and a CacheSyncTask then reconciles
     * each row's download and playback flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((AudioBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio598323_cache.dat");
            // The task reads the playlist and both services through its activity field in the
            // background, so that field must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio598323.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and the cache session are reset here; cacheService keeps its last
            // reference until onStop clears it.
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Tint for play, pause, previous, next and the time and title texts; applyThemeColors replaces
     * this starting value from the theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    /**
     * View of dialog 2, created in onCreateDialog; null until that dialog is first built.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Display rotation recorded in onCreate, or -1 when no display was found.
     */
    private int lastRotation = -1;
    private boolean retainingConfig;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioCacheApi cacheSession;
    /**
     * Tint for inactive shuffle and repeat indicators, derived in applyThemeColors from the
     * toolbar theme and primaryColor.
     */
    private int secondaryColor = -536870913;
    private TextView titleView;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of refreshList
     * and onServiceConnected first sees both a playlist and a service consumes it and resets it to
     * -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    // Toggles the current time view on and off while playback is paused.
    private RepeatingTask timeBlinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // blinkVisible starts false, so the first tick after creation hides the time and
                // each later tick alternates; stopTimeBlink forces the view visible again.
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private String statusText;
    /**
     * Runs once per second while the service is playing: it re-posts itself on the seek bar only
     * when isPlaying is true, so pausing or stopping ends the loop, and updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the time text
                    // shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Connection to the playback service; its callback brings the controls up to date, reconciles
     * the activity's playlist with the one the service holds, and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference; the cast expects the bound
            // service to hand back an AudioBinder.
            audioService = (AudioService) ((AudioBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused on this list makes the elapsed time blink straight away,
            // since no STATE_CHANGED broadcast arrives for a pause that happened before binding.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty list that is the same as ours, the
                // activity adopts the service's instance so both share the current index and
                // state; a different non-empty list is left with the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives ours, with start position
                    // 0 and auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A requested row plays only when the service is stopped, or paused on another
                // list, so a track already playing is not restarted, and both flags are cleared
                // either way; a pending auto-play of row 0 plays without that test.
                if (autoPlayTrack >= 0) {
                    // As in refreshList, only if the service is idle, or paused on a different list.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators reflect the saved modes, which getShuffleMode and getRepeatMode read
            // before falling back to the list or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for an item. With a title, the non-empty artist, album and year follow
     * in parentheses, comma-separated: title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". Web addresses then get a space and the uri. Without a title the uri alone
     * is used, and a null item gives empty track text; the result is always wrapped in the
     * listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty on this branch, so a web address always gets the title, a
                // space and then the uri.
                trackText = audioItem.isWebAddress() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * statusText is recorded even when the view is missing so later checks compare against the
     * latest text; the view is looked up lazily because playTrack and onStop clear titleView.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Lazy lookup; once found, currentTimeView also enables stopTimeBlink.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Only acts once the time view has been found; the view is forced visible so a stop during a
     * hidden blink phase does not leave it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the spinner from the refresh item and the pending flag, so a later menu rebuild does
     * not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Re-finds the seek bar each call because onStop drops the reference. When no service is known
     * or it holds another list, every control resets to the no-track state and rows are redrawn.
     * Otherwise the bar is enabled; if the track is prepared its max, position, total time and
     * title are filled and the one-second poll starts, and the seek listener and play/pause
     * buttons are set up whether or not it is prepared.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced with the service's now-playing text only when the view was
                // dropped (playTrack nulls it), no text was set yet, or it still reads "no track",
                // so text set by a broadcast is kept otherwise.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 means unknown and is shown as 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Marks the row current in the activity's list, then plays it only when the adapter has an
     * item at that index and the service is known. The list is handed to the service first, then a
     * play intent with TRACK_INDEX is started; if the connection is not live it binds again and
     * onServiceConnected refreshes the controls, otherwise the seek bar is refreshed now.
     */
    private void playTrack(int index) {
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes setTrackTitle look it up again and lets
            // updateSeekBar replace the old title with the new track's now-playing text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The manager reads
     * its static current playlist, so a list carrying path, source, modes and this activity's
     * class name is set before the EXPAND intent goes out. The result is saved to the JSON file
     * and announced by PLAYLIST_EXPANDED; the spinner started here stops on that broadcast or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garmevan.cakmade.Audio598323.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598323_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Audio598323/playlist_1";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio598323_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598323_track_files);
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598323_track_titles);
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598323_track_descriptions);
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598323_track_types);
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILENAME", "Audio598323_playlist.json");
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager saves whatever its static current playlist holds, so the list must be set there
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garmevan.cakmade.Audio598323.PlaylistManager.action.SAVE", null, this, Audio598323_PlaylistManager.class);
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILENAME", "Audio598323_playlist.json");
        Audio598323_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the list into the existing one, then restores the saved scroll row. A pending
     * auto-play runs only with both list and service present, and only if the service is stopped
     * or paused on a different list. Example: autoPlayTrack 2 with a stopped service plays row 2;
     * with the service playing, nothing plays, yet autoPlayTrack still becomes -1.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598323));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                } else {
                    // No auto-play request: autoPlayPending is already false, so the reset below
                    // is skipped.
                    return;
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * Reads the per-activity preferences file written by saveListPosition; row 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state name and current index,
     * in the per-activity preferences. findFirstCompletelyVisibleItemPosition gives -1 when no row
     * is fully visible, and that becomes 0. commit writes synchronously, so the values are stored
     * before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * With the menu item available the spinner layout is attached at once and no request stays
     * pending; before the menu exists only refreshAnimating is set, and onCreateOptionsMenu calls
     * back here when it finds the item.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    /**
     * Records the request, then checks external storage write permission. If it is missing, either
     * a rationale dialog leads to the system request or the request is made directly, and
     * onRequestPermissionsResult finishes the job with the same code. If granted, codes 1, 2 and 3
     * start the ringtone service for ringtone, notification or alarm, and the pending values are
     * cleared.
     */
    private void checkPermissionAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the requestCode stored above, so
                                // the system result arrives with 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio598323.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Write-settings access is not a runtime permission, so the user is sent to the system screen
     * for this package with request code 50. onActivityResult rechecks canWriteSettings and, if
     * now allowed, continues into checkPermissionAndSet with the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garmevan.cakmade"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press or an outside touch, which clear the pending request just like
     * the negative button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null uri, or one equal to the last uri marked bad, is rejected; onPrepareDialog then shows
     * basic info instead of querying the stream.
     */
    private boolean isUsableUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty path; the service resolves the cache path and
     * the file must exist on disk, so a record whose file was deleted reads as unavailable.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored, so only a real row starts playback.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Codes 1 to 3 come from checkPermissionAndSet. An empty grantResults array, which the
     * platform delivers when the request is interrupted, counts as denied. The pending values are
     * cleared for every code, including the ones handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int originalRequestCode, String[] permissions, int[] grantResults) {
        switch (originalRequestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(originalRequestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int originalRequestCode, int resultCode, Intent data) {
        // Request 50 returns from the system write-settings screen; resultCode is not used, since
        // canWriteSettings is the real test.
        switch (originalRequestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(pendingRequestCode == -1 || pendingItemIndex == -1)) {
                        checkPermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(originalRequestCode, resultCode, data);
    }

    /**
     * Before API 23 write-settings access is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * ringtoneType is a RingtoneManager type, ringtone, notification or alarm, matching
     * getRingtoneTypeName; any other value makes that method throw. Live streams cannot be saved, and a phone ringtone needs telephony.
     */
    private void startRingtoneService(int itemIndex, int ringtoneType) {
        // Without mounted external storage nothing is attempted and the toast names the sound
        // type.
        if (isExternalStorageMounted()) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // isValidIndex guards getItem, so an out-of-range row shows the error toast.
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.garmevan.cakmade.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.garmevan.cakmade.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.garmevan.cakmade.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Alarm is tested first; ringtone and notification go through the switch, and any other type
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE means the device has
        // no radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or absent storage fails the
     * test.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The saved preference wins. Because a missing key yields OFF, the list and service fallbacks
     * are reached only when no preferences object is returned; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        return repeatMode == null ? playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF : repeatMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A named preferences file, separate from the per-activity one that stores the list position,
     * holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garmevan.cakmade.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same precedence as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, then
     * the list, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        return shuffleMode == null ? playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : shuffleMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Applies the mode to the activity's list, shuffling it when SHUFFLE is chosen, and separately
     * to the service's list. The service list is shuffled only when there is no activity list or
     * it does not hold the same tracks, so an instance shared with the activity is not shuffled a
     * second time. The mode is then shown, saved and, if a message was given, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint; SEQUENTIAL and any other
     * value reset the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Service first, then the activity's list, so both agree before the indicator changes and the
     * mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick toggles of shuffle or repeat replace the text on screen
     * instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ only
     * by tint, secondary for OFF and primary otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A value of -1 means no color was supplied, so primary comes from the toolbar theme attribute
     * when one resolves; otherwise the given color is used. Secondary starts equal to primary and
     * is derived from the toolbar theme when there is one. Transport buttons and the time and
     * title texts take primary, and the shuffle and repeat indicators take secondary. onCreate
     * calls this with -1 and onToolbarSwatchReady with the toolbar's text color.
     */
    private void applyThemeColors(int windowBackgroundColor) {
        int themeRes;
        if (windowBackgroundColor == -1) {
            themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = windowBackgroundColor;
        }
        secondaryColor = primaryColor;
        themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity treats as its parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the shared checker matches the "material" theme.
        return parentChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color; otherwise the controls bar matches the toolbar.
     * The toolbar text color is always passed on, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBkgColor, int toolbarTextColor) {
        if (toolbarBkgColor != -1) {
            toolbarColor = toolbarBkgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and title state,
     * and reads the auto-play row. The playlist then takes one of three routes: if the manager is
     * already loading or expanding, the activity waits for its broadcast; if the resource tracks
     * include live streams, the saved JSON is loaded; otherwise the list is built from resource
     * arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598323_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which lets the inflated controls keep the id from their own
            // layout, so the findViewById calls below find them.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional; onClick routes clicks by view id.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip a full layout pass
        // on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = ColorHelper.getDefaultStationId(this);
        }
        boolean restoredTrackInfo = false;
        // Restores dialog text, lookup item, bad uri, title, spinner request and list flags
        // written by onSaveInstanceState; the keys must match there.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A restored lookup item means a track info request was in flight, which changes
                // the load age below.
                restoredTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Row to start automatically, or -1; consumed by refreshList or onServiceConnected.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A manager already busy will broadcast its result to the receiver registered in onStart.
        // Only a fresh start recomputes the expandable and refresh flags; after a restart the
        // restored values stand.
        if (Audio598323_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.containsLiveStreams(this, R.array.Audio598323_track_types, R.array.Audio598323_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio598323_PlaylistManager.isExpanding(this)) {
                // Only expansion, not plain loading, shows the spinner.
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.containsLiveStreams(this, R.array.Audio598323_track_types, R.array.Audio598323_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Max age is 0 when the info dialog was showing or a lookup was restored, and one
                // day (86400000 ms) otherwise. The manager answers with PLAYLIST_LOADED, or with
                // PLAYLIST_NOT_LOADED, which triggers an expand.
                loadPlaylist(!this.showingTrackInfo ? restoredTrackInfo ? 0L : 86400000L : 0L);
            } else {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.path = "Audio598323/playlist_1";
                // addTracks reads the four resource arrays of files, titles, descriptions and
                // types into the expander.
                Playlist.Expander exp = expander.addTracks(this, R.array.Audio598323_track_files, R.array.Audio598323_track_titles, R.array.Audio598323_track_descriptions, R.array.Audio598323_track_types);
                exp.source = Playlist.Source.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.activityClassName = getClass().getName();
                this.playlist = exp.build();
                // The service is not bound yet in onCreate, so refreshList skips auto-play and
                // leaves autoPlayTrack for onServiceConnected.
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Sends LOAD for the JSON file with a maximum age in milliseconds; the reply arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garmevan.cakmade.Audio598323.PlaylistManager.action.LOAD", null, this, Audio598323_PlaylistManager.class);
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILENAME", "Audio598323_playlist.json");
        intent.putExtra("com.garmevan.cakmade.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause clears it again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playback state are saved on every pause, so both survive rotation and
        // leaving the screen.
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio598323_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.garmevan.cakmade.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garmevan.cakmade.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns whether a bind was started, so cacheBound turns true before the
            // connection arrives, and onStop unbinds based on it.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // These five playback broadcasts are the actions AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.garmevan.cakmade.broadcast.STATE_CHANGED");
            filter.addAction("com.garmevan.cakmade.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garmevan.cakmade.broadcast.POSITION_CHANGED");
            filter.addAction("com.garmevan.cakmade.broadcast.TRACK_CHANGED");
            filter.addAction("com.garmevan.cakmade.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmevan.cakmade.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garmevan.cakmade.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio598323_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopTimeBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent sendIntent;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Always just reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first because refreshList restores it after the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text order: with a prepared track, the service's now-playing text (unless
                // it reads "no track") plus the current item's uri for web addresses; without one,
                // the list's current item through buildShareText; and if that leaves nothing, a
                // line with the station name.
                String message = "";
                if (audioService == null || !audioService.isPrepared()) {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        message = buildShareText(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.isWebAddress())) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, new Object[]{ColorHelper.getStationName(this, this.stationId)});
                }
                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service whatever list it holds.
                    sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(sendIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the track index, and the group id selects the action, as set up
        // in onCreateItemContextMenu.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem audioItem;
        // Group ids 1 to 3 set a ringtone, notification or alarm sound, 4 shares, 6 shows track
        // info, 11 downloads and plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16
        // pauses, 17 stops, 18 restarts from zero and 19 deletes the download; other groups go to
        // the base class.
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access comes first; if missing, the settings screen is shown
                    // and onActivityResult resumes into checkPermissionAndSet with the same code
                    // and row.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            String nowPlaying;
                            if (shareText.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, new Object[]{ColorHelper.getStationName(this, stationId)});
                            } else {
                                nowPlaying = shareText;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        // Each showDialog call runs onPrepareDialog, and that is where the lookup
                        // for pendingItem starts.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps each PendingIntent distinct,
                        // since the platform treats intents differing only in extras as the same
                        // PendingIntent.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.garmevan.cakmade.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.garmevan.cakmade.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.garmevan.cakmade.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.garmevan.cakmade.extra.PLAYLIST_MANAGER_PREFIX", Audio598323_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.garmevan.cakmade.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads this
                        // activity's JSON playlist, along with the list id and the manager's
                        // action prefix.
                        Intent loadIntent = Audio598323_PlaylistManager.createLoadIntent(this, "Audio598323_playlist.json");
                        intent.putExtra("com.garmevan.cakmade.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the uri, autoplay on and the play
                            // PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same two routes as group 11, but with autoplay off and no play intent.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.app.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop only act on the current row of the list the service holds,
                // matching the rows for which onCreateItemContextMenu offers them.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current row of the service's list the service seeks to 0 and the
                    // saved progress is reset; for any other row only the cache's saved progress
                    // is reset, and only if the cache service is bound. Rows are redrawn when
                    // anything changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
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
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.app.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * True when the service holds the same list, whether or not it is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping its current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // playlist has already been replaced by the new list when the receivers call here.
                // If the service list matches it, no index mapping is needed; if it neither
                // matches nor is the same list, the service keeps its own list and nothing is
                // handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when it points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri; for example, a playing item whose uri sits
                    // at row 5 of the new list makes row 5 current. An invalid index leaves the
                    // new list's index unchanged.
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
                // Playback state is copied so the new list agrees with the service before it
                // replaces the old one.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next showDialog(3)
                // builds a fresh one, which again goes through onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        View heading;
        View divider;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                divider = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    // An empty description returns here, so the saved scroll is reapplied only
                    // when a description is shown.
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new description has been laid
                        // out; an earlier scrollTo would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isUsableUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new AudioTrackLoadListener(this, audioItem));
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Shows the item's own title and description with no stream statistics.
                    showTrackInfo(audioItem, ShoutcastInfo.none());
                    return;
                }
                this.pendingItem = audioItem;
                AudioInfoCallback callback = new AudioInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // A list still loading after a rotation gives no folder yet, and an asset
                        // that is not found shows its basic info.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A missing asset clears the lookup state here and posts
                        // AudioTrackResetTask, which then handles the fallback on the UI thread.
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AudioTrackResetTask(this, audioItem));
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset goes to FileMetadataTask
                // with its uri.
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /** Forgets the finished lookup. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /** Drops a built info dialog so that showDialog(2) builds it again from the fields. */
    void updateTrackInfoViews() {
        removeDialog(2);
    }

    /** Opens the info dialog at the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with the result of a lookup. The lookup state is cleared at once, while the dialog
     * changes are posted to the handler so they run on the UI thread. The posted work removes the
     * progress dialog, fills the dialog fields from the item and any stream info, resets the
     * scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.none()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A serverStatus of 0 reads as offline; any other value reads as online.
                        String status = getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream statistics block has one line each for status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = status +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                new Object[]{Integer.valueOf(shoutcastInfo.currentListeners),
                                    Integer.valueOf(shoutcastInfo.uniqueListeners)}) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate,
                                new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    }
                    // These lookups supply no artist, album or year, so those sections stay hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isUsableUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this list, play otherwise, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int audioItemId) {
        if (this.playlist != null && this.playlist.isValidIndex(audioItemId)) {
            AudioItem audioItem = this.playlist.getItem(audioItemId);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, audioItemId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio, the same rule startRingtoneService enforces.
            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, audioItemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, audioItemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, audioItemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, audioItemId, 0, R.string.audio_context_menu_share);
            }
            // Downloads follow the item's cache state; the playing row can be paused, stopped or
            // played from the start.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                CacheItem cacheItem = (this.cacheService != null) ? this.cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                // A queued or running download offers cancel; an existing cached file offers
                // delete; otherwise download-and-play and download are both offered.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, audioItemId, 0, R.string.audio_context_menu_cancel_download);
                } else if (isCachedFileAvailable(cacheItem.cachePath)) {
                    contextMenu.add(19, audioItemId, 0, R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(11, audioItemId, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, audioItemId, 0, R.string.audio_context_menu_download);
                }
            }
            // playlist is non-null inside this block, checked at its top.
            boolean currentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(audioItemId);
            if (currentTrack && this.audioService.isPlaying()) {
                contextMenu.add(16, audioItemId, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, audioItemId, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, audioItemId, 0, R.string.audio_context_menu_play_from_start);
            } else {
                // Group 14 marks the current row when it is not playing and 15 any other row; both
                // simply play it.
                contextMenu.add(currentTrack ? 14 : 15, audioItemId, 0, R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The list is handed over first so TRACK_INDEX refers to rows of this list;
                    // player type 0 matches the bind in onStart.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        playIntent.putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    } else {
                        playIntent.putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", 0);
                    }
                    playIntent.putExtra("com.garmevan.cakmade.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Without the service on this list, only the activity list's current row moves
                    // and the rows are redrawn; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs off the UI thread after the cache service connects and reconciles each row's cache
     * record with files on disk and with playback. Pinned items lose their pin when downloads are
     * not allowed or the file is gone; downloaded, unpinned items are pinned or reset to NONE by
     * the same test. With a playback service, queued items may start downloading, stale playing or
     * streaming flags become STOPPED, and the playing row gets its live state. It returns whether
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio598323 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean itemsChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // Download and pin permission are read once per pass from ConnectivityChecker.
                boolean appAllowedToDownload = ConnectivityChecker.isDownloadAllowed();
                boolean appAllowedToPin = ConnectivityChecker.isPinAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the playing-state step below is skipped
                    // for every row because it requires isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends the
                    // pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(appAllowedToDownload && activity.isCachedFileAvailable(cacheItem.cachePath))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (appAllowedToDownload && activity.isCachedFileAvailable(cacheItem.cachePath)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                // status comes from the record read above, before this pass
                                // changed it.
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued record starts downloading only when pinning is allowed
                                // and the item is downloadable and not a live stream.
                                if (appAllowedToPin && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                // Playing maps to STREAMING or PLAYING by whether the service
                                // streams; paused maps to PAUSED; any other state writes nothing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, playState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin and download state is reconciled, by
                    // the same rules as above.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (appAllowedToDownload && activity.isCachedFileAvailable(cacheItem.cachePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (appAllowedToDownload && activity.isCachedFileAvailable(cacheItem.cachePath)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts; both the success and the
     * error action return without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garmevan.cakmade.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.garmevan.cakmade.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this
     * activity's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.garmevan.cakmade.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.garmevan.cakmade.extra.STATE");
                    intent.getIntExtra("com.garmevan.cakmade.extra.PLAYER_TYPE", 0);
                    // valueOf requires the STATE extra to name a PlaybackState; a missing or
                    // unknown name throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause at once, resets the position to zero and shows the
                        // new now-playing text.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // A stopped track blanks the title unless it already reads "no track".
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar refills max and total time and restarts the one-second
                            // poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing row's look follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garmevan.cakmade.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.garmevan.cakmade.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.garmevan.cakmade.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.garmevan.cakmade.extra.NOW_PLAYING_TEXT");
                    // Null or empty text shows "no track"; new text arriving while stopped blanks
                    // the title instead, unless it already reads "no track", matching the Stopped
                    // case above.
                    if (nowPlayingText == null) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText
                            != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.garmevan.cakmade.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.garmevan.cakmade.broadcast.ERROR".equals(action)) {
                    // A playback error message replaces the title so it stays visible under the
                    // controls.
                    String errorMessage = intent.getStringExtra("com.garmevan.cakmade.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new list with the
     * current modes, sync it to the service and redraw; LOADED also saves it back and refreshes
     * the seek bar. NOT_LOADED falls back to an expand, EXPANDED and ERROR_EXPANDING stop the
     * spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateAudio;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced: the service follows the new list only if it
                // has none or holds the old one.
                updateAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio598323_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list starts the time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            } else if ("com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild from the resource arrays.
                expandPlaylist();
                return;
            } else if ("com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio598323_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if (!"com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garmevan.cakmade.Audio598323.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garmevan.cakmade.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        // Only a failed expand stops the spinner; other error statuses leave the
                        // screen unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
