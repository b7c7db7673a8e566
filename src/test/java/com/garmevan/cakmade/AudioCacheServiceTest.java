/*
 * Drives AudioCacheService end to end against a loopback HTTP server that serves a short audio
 * answer, an HTML answer and a slow audio answer, while DeviceHost runs the main looper and any
 * services started along the way. Each test sends intents to a service instance, settles until the
 * cached item reaches a state, then checks the file on disk, the local broadcasts caught by the
 * receiver and the saved cache file. Every instance selects the same cache file name, and tearDown
 * destroys each instance, then registers null under that name, as the restart step does before it
 * builds a new instance.
 */
package com.garmevan.cakmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The download cache: AudioCacheService with its downloader, loader, saver and a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Name of the cache file in the app's files directory; the restart step waits until
     * getFileStreamPath shows it on disk.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short action names of the local broadcasts, in order of arrival, such as "DOWNLOADED".
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every instance made through newCacheService, the reloaded one included, so that tearDown
     * destroys each.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix, so assertions compare only names like "ERROR".
            broadcasts.add(intent.getAction().replace("com.example.app.AudioCache.broadcast.", ""));
        }
    };
    private HttpServer server;
    private String base;
    private DeviceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One 4 KiB chunk of zero bytes as audio/mpeg, so a finished download is 4096 bytes long.
        server.createContext("/ep.mp3", exchange -> reply(exchange, "audio/mpeg", 1, 0));
        // The same bytes but labelled text/html, which the service must turn into the ERROR state.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html", 1, 0));
        // A hundred chunks with 100 ms pauses, about ten seconds in all, so the download is still
        // running when the test cancels it.
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", 100, 100));
        // A thread per request, so a slow reply does not hold up another request to the same
        // server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction("com.example.app.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host = new DeviceHost();
        // host.service creates the instance through Robolectric; newCacheService then makes it
        // select the shared file.
        cache = newCacheService(host.service(AudioCacheService.class));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        server.stop(0);
    }

    /** Sends chunks of 4 KiB, pausing between them. */
    static void reply(HttpExchange exchange, String type, int chunks, long pauseMillis)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared before any bytes are sent; 4096L keeps chunks * 4096 in long
        // arithmetic.
        exchange.sendResponseHeaders(200, chunks * 4096L);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(new byte[4096]);
                out.flush();
                // Sleeps after every chunk, the last one included; a pause of 0 returns at once.
                Thread.sleep(pauseMillis);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    /** Makes the service select the cache file both screens use. */
    private AudioCacheService newCacheService(AudioCacheService service) {
        services.add(service);
        service.selectCacheFile(CACHE_FILE);
        // Lets the main looper and background work run before the test uses the service.
        host.settle();
        return service;
    }

    private void send(AudioCacheService service, String action, String uri, PendingIntent autoplayIntent) {
        // Calls onStartCommand on this exact instance rather than going through startService,
        // which matters once a reloaded instance exists beside the first; the AUTOPLAY extra is
        // true only when a PendingIntent is given.
        service.onStartCommand(new Intent("com.example.app.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.example.app.extra.FROM_URI", uri)
                .putExtra("com.example.app.extra.AUTOPLAY", autoplayIntent != null)
                .putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent), 0, 1);
        host.settle();
    }

    private boolean settleUntilState(String uri, CacheItem.CacheState state) {
        // Polls with settle(100) until the item's state matches or 10 s of real time pass,
        // returning the final check.
        return host.settleUntil(() -> cache.getCacheItem(uri).state == state, 10000);
    }

    @Test
    public void downloadKeepsFileReloadsAndDeletes() {
        String uri = base + "/ep.mp3";
        // A broadcast PendingIntent whose action is looked for among the app's broadcasts once the
        // download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(cache, "DOWNLOAD", uri, play);
        assertTrue(settleUntilState(uri, CacheItem.CacheState.DOWNLOADED));
        CacheItem item = cache.getCacheItem(uri);
        File file = new File(cache.getCachedFilePath(item.cachePath));
        assertTrue(item.pinned);
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // 4096 bytes: the single chunk that /ep.mp3 sends.
        assertEquals(4096, file.length());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Index 0 means the autoplay broadcast was the first one the application sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // After a restart, a new instance that loads the saved file knows the download.
        assertTrue(host.settleUntil(() -> app.getFileStreamPath(CACHE_FILE).exists(), 5000));
        // The first instance is destroyed and its registration replaced with null before a fresh
        // instance is built, so the new one learns of the download only by loading the saved file.
        cache.onDestroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AudioCacheService reloaded = newCacheService(Robolectric.buildService(AudioCacheService.class).create().get());
        assertTrue(host.settleUntil(() -> reloaded.isItemCached(uri), 5000));
        // The reloaded instance points at the very file the first instance wrote.
        assertEquals(file.getPath(), reloaded.getItemPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getCacheItem(uri).state);

        // A request for a kept file, or for no file, starts no download and ends the download notification.
        for (String again : new String[] {uri, ""}) {
            send(reloaded, "DOWNLOAD", again, null);
            // Each of these requests must end the foreground notification rather than start work.
            assertTrue(shadowOf(reloaded).isForegroundStopped());
        }
        send(reloaded, "DELETE", uri, null);
        // Waits for the DELETED broadcast before checking the disk.
        assertTrue(host.settleUntil(() -> broadcasts.contains("DELETED"), 5000));
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerAndCancelKeepNoFile() {
        String page = base + "/page.mp3";
        send(cache, "DOWNLOAD", page, null);
        assertTrue(settleUntilState(page, CacheItem.CacheState.ERROR));
        assertTrue(broadcasts.contains("ERROR"));

        String slow = base + "/slow.mp3";
        send(cache, "DOWNLOAD", slow, null);
        // Waits until the download is really running, so the cancel stops a transfer in progress.
        assertTrue(settleUntilState(slow, CacheItem.CacheState.DOWNLOADING));
        cache.cancelDownload(slow);
        assertTrue(settleUntilState(slow, CacheItem.CacheState.CANCELLED));
        // Neither the refused HTML answer nor the partial slow download left any file in the cache
        // directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void mergeFoldsOlderCacheFileInAndDeletesIt() throws Exception {
        // An older map holding one item marked DOWNLOADED, saved under another file name so the
        // merge has something to fold in.
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setItemPath("http://localhost/old.mp3", "old.mp3");
        older.setItemStatus("http://localhost/old.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio598323_cache.dat", older);
        cache.mergeAndDeleteCache("Audio598323_cache.dat");
        host.settle();
        // The merge must delete the older file once its items are taken over.
        assertTrue(host.settleUntil(() -> !app.getFileStreamPath("Audio598323_cache.dat").exists(), 5000));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("http://localhost/old.mp3").state);
        // The service's item and the item in the map registered under CACHE_FILE are equal, so the
        // merge went into the shared map.
        assertEquals(cache.getCacheItem("http://localhost/old.mp3"), AudioCacheService.getCacheMap(CACHE_FILE).getCacheItem("http://localhost/old.mp3"));
    }

    @Test
    public void audioServicePlaysTheDownloadedCopyWhereTheCacheKeptIt() {
        String uri = base + "/ep.mp3";
        send(cache, "DOWNLOAD", uri, null);
        assertTrue(settleUntilState(uri, CacheItem.CacheState.DOWNLOADED));
        List<DataSource> sources = new ArrayList<>();
        // Records each data source the player opens and gives it a track of
        // DeviceHost.TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(DeviceHost.TRACK_MILLIS, 0);
        });
        AudioService player = host.service(AudioService.class);
        // A one-episode playlist whose only item is the downloaded URL.
        player.setPlaylist(new Playlist.Expander("episodes", "Episodes").expand(new String[] {uri},
                new String[] {"Episode"}, new String[] {""}, new String[] {"url"}).build());
        sendPlayer(player.getPlayAction());
        // The first source opened is the cached file path, not the web address.
        assertEquals(DataSource.toDataSource(cache.getItemPath(uri)), sources.get(0));
        assertTrue(player.isPlaying() && !player.isStreaming());

        // Pausing keeps the position in the cache; auto-resume starts there, progress 0 starts over.
        host.waitDevice(3000);
        sendPlayer(player.getPauseAction());
        // 10 matches 3000 ms of a 30000 ms track taken as a percentage.
        assertEquals(10, cache.getCacheItem(uri).progress);
        sendPlayer(player.getStopAction());
        player.setAutoResume(true);
        sendPlayer(player.getPlayAction());
        // With auto-resume on, playing again seeks to the stored 3000 ms.
        assertEquals(3000, player.getCurrentPosition());
        sendPlayer(player.getStopAction());
        cache.setItemProgress(uri, 0);
        sendPlayer(player.getPlayAction());
        // With progress set back to 0, the same play starts from the beginning.
        assertEquals(0, player.getCurrentPosition());
    }

    /**
     * Goes through startService, so DeviceHost delivers the intent during settle to the instance
     * it holds for AudioService.
     */
    private void sendPlayer(String action) {
        app.startService(new Intent(action, null, app, AudioService.class));
        host.settle();
    }
}
