/*
 * Tests the per-screen playlist manager services by starting them with intents under Robolectric
 * and waiting for the local broadcast that ends each action. Each Manager bundles one screen's
 * service class, action prefix, screen name, static current-playlist accessors and four resource
 * array ids, so the same helpers run against both screens. request registers a receiver for the
 * awaited broadcast and for ERROR, starts the service, and lets DeviceHost settle until a
 * broadcast arrives. expandAndSave seeds the static slot with a stub playlist before EXPAND, and
 * the tests read the rebuilt playlist back from that slot. The last test serves a .pls list from a
 * loopback HTTP server and expands it directly.
 */
package com.garmevan.cakmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers expand, save and load each screen's playlist; the Expander reads .pls streams. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of every extra key the managers read or send; each key is EXTRA followed by a
     * name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.garmevan.cakmade.PlaylistManager.extra.";

    private Application context;
    private DeviceHost host;
    /**
     * Filled by the receiver in request and cleared at the start of each request, so index 0 is
     * the first broadcast of the current action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        host = new DeviceHost();
    }

    /** One screen's manager: its class, prefix, static playlist slot and arrays. */
    private static final class Manager {
        final Class<?> type;
        final String prefix;
        final String screen;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * Resource ids in the order files, titles, descriptions, track types; expandAndSave reads
         * them by index 0 to 3, so the varargs order in the constants below matters.
         */
        final int[] arrays;

        Manager(Class<?> type, String prefix, String screen, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, int... arrays) {
            this.type = type;
            this.prefix = prefix;
            this.screen = screen;
            this.setCurrent = setCurrent;
            this.current = current;
            this.arrays = arrays;
        }
    }

    private static final Manager NATURE_SOUNDS = new Manager(Audio598321_PlaylistManager.class,
            Audio598321_PlaylistManager.getActionPrefix(), "Audio598321",
            Audio598321_PlaylistManager::setCurrentPlaylist, Audio598321_PlaylistManager::getCurrentPlaylist,
            R.array.Audio598321_track_files, R.array.Audio598321_track_titles,
            R.array.Audio598321_track_descriptions, R.array.Audio598321_track_types);
    private static final Manager RADIO_AND_PODCAST = new Manager(Audio598323_PlaylistManager.class,
            Audio598323_PlaylistManager.getActionPrefix(), "Audio598323",
            Audio598323_PlaylistManager::setCurrentPlaylist, Audio598323_PlaylistManager::getCurrentPlaylist,
            R.array.Audio598323_track_files, R.array.Audio598323_track_titles,
            R.array.Audio598323_track_descriptions, R.array.Audio598323_track_types);

    /** Sends the manager an action and returns the broadcast that ends it. */
    private Intent request(Manager manager, String action, Intent extras, String awaited) {
        // Listening for ERROR as well means a failing action also ends the wait, and the
        // assertEquals below then fails with the ERROR action instead of a timeout.
        final IntentFilter filter = new IntentFilter(manager.prefix + "broadcast." + awaited);
        filter.addAction(manager.prefix + "broadcast.ERROR");
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Cleared before registering, so a broadcast left over from an earlier request cannot
        // satisfy this wait.
        broadcasts.clear();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The action is prefix + "action." + name, sent explicitly to the manager's own service
        // class.
        context.startService(new Intent(manager.prefix + "action." + action, null, context, manager.type)
                .putExtras(extras));
        assertTrue(action + " reported nothing", host.settleUntil(() -> !broadcasts.isEmpty(), 15000));
        // Unregistered before the action is checked, so later requests hear only their own
        // broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        assertEquals(manager.prefix + "broadcast." + awaited, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    private Playlist expandAndSave(Manager manager) {
        final Playlist.Expander stub = new Playlist.Expander(context);
        // For NATURE_SOUNDS this gives the id "Audio598321/playlist" that the first test asserts.
        stub.path = manager.screen + "/playlist";
        stub.activityClassName = "com.garmevan.cakmade." + manager.screen;
        // Seeds the static slot with a stub carrying the id and activity class name; the first
        // test checks that the expanded playlist keeps that class name.
        manager.setCurrent.accept(stub.build());
        final Intent extras = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", manager.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", manager.arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.arrays[3])
                .putExtra(EXTRA + "FILENAME", manager.screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        request(manager, "EXPAND", extras, "PLAYLIST_SAVED");
        // Returns the playlist the manager put into the static slot, not the stub.
        return manager.current.get();
    }

    private Intent load(Manager manager, String filename, String awaited) {
        return request(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename), awaited);
    }

    @Test
    public void expandGivesTheScreensTracksAndLoadReadsThemBackWithinTheDay() {
        final Playlist nature = expandAndSave(NATURE_SOUNDS);
        assertEquals("Audio598321/playlist", nature.id);
        assertEquals("[rain.mp3, waves.mp3, birdsong.mp3]", uris(nature));
        assertEquals("Forest Rain", nature.getItem(0).title);

        // The live stream is the station's .pls, or the stream it lists when a station runs here.
        final Playlist radio = expandAndSave(RADIO_AND_PODCAST);
        assertEquals("[http://localhost:8000/episodes/episode1.mp3, http://localhost:8000/episodes/episode2.mp3]",
                uris(radio).replaceFirst("http://localhost:8000/(listen.pls|stream), ", ""));
        assertTrue(radio.getItem(0).type.isLiveStream());
        // The rebuilt playlist still knows its screen, which the player's notification opens.
        assertEquals("com.garmevan.cakmade.Audio598323", radio.activityClassName);

        for (Manager manager : new Manager[]{NATURE_SOUNDS, RADIO_AND_PODCAST}) {
            final Playlist saved = manager.current.get();
            // Emptying the slot means that the playlist present after LOAD can only have come from
            // the saved file.
            manager.setCurrent.accept(null);
            load(manager, manager.screen + "_playlist.json", "PLAYLIST_LOADED");
            final Playlist loaded = manager.current.get();
            // Both checks are required: the same playlist identity and the same track list.
            assertTrue(loaded.isSameAs(saved) && loaded.hasSameTracks(saved));
            assertEquals(saved.getItem(1).title, loaded.getItem(1).title);
            assertEquals(saved.getItem(1).type, loaded.getItem(1).type);
        }
    }

    @Test
    public void aPlayWaitingForThePlaylistTakesWhatTheExpansionBuilt() {
        final AudioService service = host.service(AudioService.class);
        for (Manager manager : new Manager[]{NATURE_SOUNDS, RADIO_AND_PODCAST}) {
            // The play request is sent before the playlist exists; the id in PLAYLIST_ID equals
            // the path that expandAndSave gives the stub, so the service can match the expansion
            // to it.
            context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class)
                    .putExtra("com.garmevan.cakmade.extra.TRACK_INDEX", 1)
                    .putExtra("com.garmevan.cakmade.extra.PLAYLIST_ID", manager.screen + "/playlist"));
            final Playlist expanded = expandAndSave(manager);
            // Lets the service act on the playlist the expansion produced before the checks run.
            host.settle();
            // assertSame requires the service to hold the exact instance that was built, not an
            // equal copy.
            assertSame(expanded, service.getPlaylist());
            assertEquals(expanded.getItem(1).title, service.getNowPlayingText());
        }
    }

    @Test
    public void loadOfAMissingOrOldFileIsNotLoaded() {
        for (Manager manager : new Manager[]{NATURE_SOUNDS, RADIO_AND_PODCAST}) {
            // A file that was never written is reported as NOT_FOUND, with PLAYLIST_NOT_LOADED
            // instead of PLAYLIST_LOADED.
            assertEquals("NOT_FOUND", load(manager, "missing.json", "PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));

            expandAndSave(manager);
            final String filename = manager.screen + "_playlist.json";
            // Moves the file's modification time back two days (2 × 86,400,000 ms), past the
            // one-day window, so the load below reports STALE.
            assertTrue(context.getFileStreamPath(filename)
                    .setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            assertEquals("STALE", load(manager, filename, "PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandReplacesAPlsStreamByTheStreamItLists() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; base below uses the
        // port actually bound.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/listen.pls", exchange -> {
            // A one-entry .pls body whose File1 points at this server's /stream address.
            final byte[] body = ("[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Station\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // A list that cannot be fetched stays as given.
            final Playlist playlist = new Playlist.Expander("radio", "Radio").expand(
                    new String[]{base + "/listen.pls", base + "/gone.m3u", base + "/episode.mp3"},
                    new String[]{"Live", "Gone", "Episode"}, new String[]{"", "", ""},
                    new String[]{"stream", "stream", "url"}).build();
            // Only the .pls entry is replaced by the stream it lists; gone.m3u has no handler on
            // this server, so it stays as given, and the url-typed episode is left unchanged.
            assertEquals("[" + base + "/stream, " + base + "/gone.m3u, " + base + "/episode.mp3]", uris(playlist));
            // The entry keeps its own title, "Live", not the "Station" title from the .pls.
            assertEquals("Live", playlist.getItem(0).title);
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Renders the playlist's URIs through List.toString as "[a, b, c]", the form the string
     * assertions above compare against.
     */
    private static String uris(Playlist playlist) {
        final List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris.toString();
    }
}
