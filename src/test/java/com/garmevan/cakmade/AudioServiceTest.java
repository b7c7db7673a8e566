/*
 * Plays a three-track asset playlist through AudioService under DeviceHost and checks the state
 * and now-playing broadcasts, the foreground notification and what the service does at the end of
 * each track. The receiver sorts every local broadcast into states or titles, with error messages
 * filed as titles prefixed "error: ", so tests compare those lists as strings. Each play call
 * builds a fresh playlist, sets its repeat and shuffle modes, hands it to the service and sends
 * the play action with a track index through startService, which DeviceHost delivers while
 * settling. Tracks last TRACK ms of device time, so waitDevice moves playback through them.
 */
package com.garmevan.cakmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** AudioService plays the Nature Sounds assets, pauses, resumes and moves on as the modes say. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in ms of each track here, in place of DeviceHost's 30-second tracks.
     */
    private static final int TRACK = 1000;

    private Application context;
    private DeviceHost host;
    private AudioService service;
    private final List<String> states = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Created before the shorter media provider below, because its constructor installs its
        // own provider and would otherwise replace the 1000 ms one.
        host = new DeviceHost();
        // Short tracks, so that playing through a playlist takes little time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK, 0));
        final IntentFilter filter = new IntentFilter("com.garmevan.cakmade.broadcast.STATE_CHANGED");
        filter.addAction("com.garmevan.cakmade.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.garmevan.cakmade.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The STATE extra is tested first, then the error message; anything else counts as
                // now-playing text.
                if (intent.hasExtra("com.garmevan.cakmade.extra.STATE")) {
                    states.add(intent.getStringExtra("com.garmevan.cakmade.extra.STATE"));
                } else if (intent.hasExtra("com.garmevan.cakmade.extra.ERROR_MESSAGE")) {
                    titles.add("error: " + intent.getStringExtra("com.garmevan.cakmade.extra.ERROR_MESSAGE"));
                } else {
                    titles.add(intent.getStringExtra("com.garmevan.cakmade.extra.NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        // The same instance that startService intents reach, since DeviceHost keeps one controller
        // per service class name.
        service = host.service(AudioService.class);
    }

    private Playlist natureSounds(String path) {
        final Playlist.Expander expander = new Playlist.Expander(context);
        // The path picks the asset folder the tracks are read from; the final test uses a folder
        // that does not exist.
        expander.path = path;
        // The class the notification's tap intent opens, checked in the first test.
        expander.activityClassName = "com.garmevan.cakmade.Audio598321";
        // Tracks come from four parallel resource arrays: files, titles, descriptions and types.
        return expander.addTracks(context, R.array.Audio598321_track_files,
                R.array.Audio598321_track_titles, R.array.Audio598321_track_descriptions,
                R.array.Audio598321_track_types).build();
    }

    private Playlist play(int index, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        final Playlist playlist = natureSounds("Audio598321/playlist_0");
        playlist.repeatMode = repeat;
        playlist.shuffleMode = shuffle;
        service.setPlaylist(playlist);
        // The index picks the first track to play.
        send(service.getPlayAction(), index);
        return playlist;
    }

    private void send(String action, int index) {
        context.startService(new Intent(action, null, context, AudioService.class)
                .putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", index));
        host.settle();
    }

    @Test
    public void playsPausesAndResumesATrackWithItsNotification() {
        play(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Exactly two states after play: preparing, then playing.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Ocean Waves", service.getNowPlayingText());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Ocean Waves", shadowOf(notification).getContentTitle());
        assertEquals(3, notification.actions.length);
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.garmevan.cakmade.Audio598321", tap.getComponent().getClassName());
        // The tap intent carries fromNotification set to true.
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        host.waitDevice(400);
        send(service.getPauseAction(), -1);
        final int position = service.getCurrentPosition();
        // After 400 ms of device time the position has moved at least that far and the service is
        // paused.
        assertTrue(position >= 400 && service.isPaused());
        host.waitDevice(2000);
        send(service.getPlayAction(), -1);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
        // Two seconds spent paused do not move the position; resuming continues exactly where
        // pausing left off.
        assertEquals(position, service.getCurrentPosition());
    }

    @Test
    public void movesOnAtTheEndOfATrackAsTheModesSay() {
        final Playlist sequential = play(0, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // 3500 ms covers three 1000 ms tracks with room to spare; with repeat off the service
        // stops after the last, clears the index to -1 and leaves the foreground.
        host.waitDevice(3 * TRACK + 500);
        assertEquals("[Forest Rain, Ocean Waves, Birdsong]", titles.toString());
        assertTrue(service.isStopped() && sequential.getCurrentIndex() == -1);
        assertTrue(shadowOf(service).isForegroundStopped());

        titles.clear();
        play(0, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        host.waitDevice(3 * TRACK + 500);
        // Shuffle plays three distinct titles and three in all, so each track once, then stops.
        assertEquals(3, new HashSet<>(titles).size());
        assertTrue(titles.size() == 3 && service.isStopped());

        titles.clear();
        play(1, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        host.waitDevice(TRACK + 200);
        // ONE_TRACK: after one track's length, track 1 is announced again as it restarts.
        assertEquals("[Ocean Waves, Ocean Waves]", titles.toString());

        titles.clear();
        play(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        host.waitDevice(TRACK + 200);
        // ALL_TRACKS: the last track, index 2, is followed by index 0 and playback goes on.
        assertEquals("[Birdsong, Forest Rain]", titles.toString());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() throws Exception {
        // The playlist is saved as JSON so the load intent has something to read.
        new Playlist.Loader(natureSounds("Audio598321/playlist_0")).write(context, "Audio598321_playlist.json");
        final Intent load = Audio598321_PlaylistManager.createLoadIntent(context, "Audio598321_playlist.json");
        // The service holds no playlist yet; the intent carries the playlist id and a
        // PendingIntent that loads it.
        context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", 2)
                .putExtra("com.garmevan.cakmade.extra.PLAYLIST_ID", "Audio598321/playlist_0")
                .putExtra("com.garmevan.cakmade.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Up to 10 s of real time, since loading goes through another started service before
        // playback begins.
        assertTrue(host.settleUntil(service::isPlaying, 10000));
        assertEquals("Birdsong", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndNothingPlays() {
        // A folder that does not exist, so the first track cannot be opened.
        service.setPlaylist(natureSounds("Audio598321/no_such_folder"));
        send(service.getPlayAction(), 0);
        assertEquals("[error: Unable to play Forest Rain]", titles.toString());
        // The service ends stopped and never posted a foreground notification.
        assertTrue(service.isStopped() && shadowOf(service).getLastForegroundNotification() == null);
    }
}
