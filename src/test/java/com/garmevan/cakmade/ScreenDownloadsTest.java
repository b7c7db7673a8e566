/*
 * Exercises the podcast screen's download rows and the nature screen's cache handling through
 * Phone, against a loopback HTTP server that serves two episodes. setUp starts the server and
 * records every data source given to the shadow media player. It also builds an episode list
 * pointing at that server and saves it, so the screen loads it on opening. Each test picks row
 * menu items by long-press and then waits on DeviceHost for the cache or player state. tearDown
 * closes the phone, destroys the cache service, registers null for the cache map and stops the
 * server.
 */
package com.garmevan.cakmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The screens bind the cache and run its task; the podcast rows download, cancel, delete and control the playing track. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDownloadsTest {
    private final Phone phone = new Phone();
    /**
     * Every data source the shadow player was asked to play, in order; the last one shows what
     * playback actually opened.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep1.mp3", exchange -> AudioCacheServiceTest.reply(exchange, "audio/mpeg", 1, 0));
        // ep2 is the episode that the cancel test stops while it is still DOWNLOADING; the reply
        // arguments are interpreted by AudioCacheServiceTest.
        server.createContext("/ep2.mp3", exchange -> AudioCacheServiceTest.reply(exchange, "audio/mpeg", 100, 100));
        // A thread pool, so a slow reply does not hold up other requests to the server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Each source reports a duration of DeviceHost.TRACK_MILLIS and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(DeviceHost.TRACK_MILLIS, 0);
        });
        // The screen loads the episode list it saved before, here one whose episodes are on the loopback server.
        final Playlist.Expander expander = new Playlist.Expander(RuntimeEnvironment.getApplication());
        expander.path = "Audio598323/playlist_1";
        expander.activityClassName = Audio598323.class.getName();
        Audio598323_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {base + "/ep1.mp3", base + "/ep2.mp3"},
                new String[] {"Episode 1", "Episode 2"}, new String[] {"", ""}, new String[] {"url", "url"}).build());
        // SAVE writes the list to the file the screen loads; the wait below gives it up to 5000 ms
        // to appear.
        RuntimeEnvironment.getApplication().startService(new Intent(Audio598323_PlaylistManager.getActionPrefix() + "action.SAVE",
                null, RuntimeEnvironment.getApplication(), Audio598323_PlaylistManager.class)
                .putExtra("com.garmevan.cakmade.PlaylistManager.extra.FILENAME", "Audio598323_playlist.json"));
        phone.host.settleUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("Audio598323_playlist.json").exists(), 5000);
    }

    @After
    public void tearDown() {
        phone.close();
        phone.host.service(AudioCacheService.class).onDestroy();
        // Registers null under audio_cache.dat, the cache file one test selects, so its map does
        // not carry into the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.stop(0);
    }

    private void pick(int row, String title) {
        // The long-press result serves as the failure message; the pick passes only when the menu
        // reply starts with "picked".
        assertTrue(phone.act("longpress " + row), phone.act("menu " + title).startsWith("picked"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhichTheRowControlsAndDeleteRemoves() {
        phone.open("Audio598323");
        final AudioCacheService cache = phone.host.service(AudioCacheService.class);
        final AudioService player = phone.host.service(AudioService.class);
        final String uri = base + "/ep1.mp3";
        // The menu of a row that has not been downloaded ends with these three items in this
        // order.
        assertTrue(phone.act("longpress 0").endsWith("Download and play, Download, Play"));
        pick(0, "Download and play");
        assertTrue(phone.host.settleUntil(player::isPlaying, 10000));
        final File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());
        // The last source the player opened is the cached file's path, not the web URI.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));

        // Once cached and playing, the row offers delete and transport controls instead of the
        // download items.
        assertTrue(phone.act("longpress 0").endsWith("Delete download, Pause, Stop, Play from the start"));
        // Lets playback run for a while, so the restart below has to bring the position back under
        // one second.
        phone.host.waitDevice(3000);
        pick(0, "Play from the start");
        assertTrue(player.getCurrentPosition() < 1000);
        pick(0, "Pause");
        assertTrue(player.isPaused());
        pick(0, "Play");
        assertTrue(player.isPlaying());
        pick(0, "Stop");
        assertFalse(player.isPlaying() || player.isPaused());

        pick(0, "Delete download");
        assertTrue(phone.host.settleUntil(() -> !file.exists(), 5000));
        // After the delete, the row offers downloading again.
        assertTrue(phone.act("longpress 0").contains("Download and play"));
    }

    @Test
    public void cancelDuringASlowDownloadLeavesNoFile() {
        phone.open("Audio598323");
        final AudioCacheService cache = phone.host.service(AudioCacheService.class);
        final String uri = base + "/ep2.mp3";
        pick(1, "Download");
        // Cancels only after the cache reports DOWNLOADING, so the cancel hits a transfer in
        // progress.
        assertTrue(phone.host.settleUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING, 10000));
        pick(1, "Cancel download");
        assertTrue(phone.host.settleUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED, 10000));
        // The cache directory must be empty, so no partial file is left behind.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void natureScreenBindsTheCacheAndItsTaskStopsARowLeftPlaying() {
        final AudioCacheService cache = phone.host.service(AudioCacheService.class);
        cache.selectCacheFile("audio_cache.dat");
        phone.host.settle();
        // Marks a row as PLAYING before the screen opens; opening the nature screen and its task
        // must turn it into STOPPED.
        cache.setItemStatus("rain.mp3", CacheItem.CacheState.PLAYING);
        phone.open("Audio598321");
        assertTrue(phone.host.settleUntil(() -> cache.getCacheItem("rain.mp3").state == CacheItem.CacheState.STOPPED, 5000));
        // Asset rows offer only Share and Play at the end of their menu, with no download items.
        assertTrue(phone.act("longpress 0").endsWith("Share, Play"));
    }
}
