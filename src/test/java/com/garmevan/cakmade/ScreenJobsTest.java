/*
 * Drives both screens as a user would, through Phone's text commands such as click, tap,
 * longpress, menu, option, seek, back, button and allow. The checks read the rendered screen text,
 * view state and AudioService state. Helpers read views by id name and wait until the radio screen
 * has expanded and saved its list. Between a close and a reopen they rewrite the saved JSON, so a
 * test can tell a loaded list from a freshly expanded one. Some tests start loopback HTTP servers
 * for a station status page and episode files, and each test closes its phone in leave.
 */
package com.garmevan.cakmade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The jobs of the two screens, done as a user does them through Phone. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /** The phone of the test; closed after it, so that no screen stays registered for broadcasts. */
    private Phone phone;

    @After
    public void leave() {
        phone.close();
    }

    private String text(String idName) {
        // Casts the found view to TextView, so the id must name a text view.
        return ((TextView) phone.find(idName)).getText().toString();
    }

    private boolean shown(String idName) {
        return phone.find(idName).getVisibility() == View.VISIBLE;
    }

    /** Opens Radio and Podcast and waits until it has expanded its list and saved it. */
    private void expandedRadio() {
        phone = new Phone().open("Audio598323");
        // Waits up to 10 s for the manager's status to read SAVED, which means the expansion has
        // finished and been written.
        assertTrue(phone.host.settleUntil(() -> Audio598323_PlaylistManager.readStatus(phone.activity) == PlaylistStatus.SAVED, 10000));
    }

    /** Leaves the screen (which saves the list), gives the saved first track this title and the first tracks these addresses, and opens the screen again. */
    private void reopenWithSavedTrack(String title, String... uris) throws Exception {
        final File saved = new File(phone.activity.getFilesDir(), "Audio598323_playlist.json");
        // Kept so the wait below requires a new save made by closing the screen, not the earlier
        // one.
        final long before = saved.lastModified();
        phone.close();
        assertTrue(phone.host.settleUntil(() -> saved.lastModified() != before
                && Audio598323_PlaylistManager.readStatus(phone.activity) == PlaylistStatus.SAVED, 10000));
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), UTF_8));
        // Only track 0 gets the new title; the URIs below replace tracks 0 to n-1 in order, and
        // with no URIs the addresses stay as saved.
        json.getJSONArray("tracks").getJSONObject(0).put("title", title);
        for (int i = 0; i < uris.length; i++) {
            json.getJSONArray("tracks").getJSONObject(i).put("uri", uris[i]);
        }
        // Written back before reopening, so the screen loads the edited list.
        Files.write(saved.toPath(), json.toString().getBytes(UTF_8));
        phone.open("Audio598323");
    }

    /** Answers every request with this body. */
    private static HttpHandler answering(byte[] body) {
        // Every path under the context gets the same 200 reply, with the content length set to the
        // body length.
        return exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    @Test
    public void screensOpenWithTheirRows() throws Exception {
        phone = new Phone().open("Audio598321");
        final String rows = phone.screen();
        // Each row renders as "index: title | description".
        assertTrue(rows, rows.contains("rows: 3\n  0: Forest Rain | A low, steady tone for rain in the trees.\n  1: Ocean Waves"));
        phone.close();
        expandedRadio();
        final String expanded = phone.screen();
        assertTrue(expanded, expanded.contains("rows: 3\n  0: Live Radio | The station, live.\n  1: Episode 1"));
        // After the reopen, the edited title shows, so the list came from the saved file rather
        // than a new expansion.
        reopenWithSavedTrack("Saved Radio");
        final String saved = phone.screen();
        assertTrue(saved, saved.contains("rows: 3\n  0: Saved Radio | The station, live.\n  1: Episode 1"));
    }

    @Test
    public void rowPlaysAndTheBarAndControlsReachTheService() {
        phone = new Phone().open("Audio598321");
        final AudioService service = phone.host.service(AudioService.class);
        phone.act("click 1");
        assertTrue(service.isPlaying());
        assertEquals("Ocean Waves", text("track_title"));
        assertTrue(shown("pause") && !shown("play"));
        // The notification text is "track - album", here with the nature screen's name as the
        // album.
        assertTrue(phone.screen().contains("notification: Ocean Waves - Nature Sounds"));
        phone.act("tap pause");
        assertTrue(service.isPaused() && shown("play") && !shown("pause"));
        phone.act("tap play");
        assertTrue(service.isPlaying());
        phone.act("tap next");
        assertEquals("Birdsong", service.getCurrentItem().title);
        assertEquals("Birdsong", text("track_title"));
        phone.act("tap prev");
        assertEquals("Ocean Waves", service.getCurrentItem().title);
        // seek takes seconds: 12 gives a position of 12,000 ms, which shows as "0:12".
        phone.act("seek 12");
        assertEquals(12, service.getCurrentPosition() / 1000);
        assertEquals("0:12", text("time_current"));
        phone.act("option Stop");
        assertTrue(service.isStopped() && shown("play"));
    }

    @Test
    public void aLaunchWithAnAutoPlayTrackPlaysItOnlyWhenThePlayerIsStopped() {
        phone = new Phone().open("Audio598321");
        final AudioService service = phone.host.service(AudioService.class);
        phone.act("click 1");
        // First pass: Ocean Waves is still playing, so the auto-play of index 2 is ignored; the
        // Stop at the end of the pass leaves the player stopped, so the second pass plays
        // Birdsong.
        for (String expected : new String[] {"Ocean Waves", "Birdsong"}) {
            phone.act("back");
            final ActivityController<Audio598321> launched = Robolectric.buildActivity(Audio598321.class,
                    new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2)).setup();
            phone.host.settle();
            assertEquals(expected, service.getCurrentItem().title);
            assertTrue(service.isPlaying());
            // Tears the extra activity down, so only the phone's screen remains for the next pass.
            launched.pause().stop().destroy();
            phone.open("Audio598321");
            phone.act("option Stop");
        }
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKept() {
        phone = new Phone().open("Audio598321");
        final AudioService service = phone.host.service(AudioService.class);
        phone.act("click 0");
        // Tapping an indicator toggles its mode, while the option items below set a mode directly.
        phone.act("tap indicator_shuffle");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        phone.act("option Shuffle off");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        phone.act("tap indicator_repeat");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        phone.act("option Repeat all");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Set last, so the reopened menu should mark Shuffle on together with Repeat all.
        phone.act("option Shuffle on");
        phone.close();
        // A new start of the app reads them back.
        phone = new Phone().open("Audio598321");
        // The new Phone starts fresh, so the marks can only come from modes that were saved.
        final String menu = phone.act("option");
        assertTrue(menu, menu.contains("Shuffle on *), Repeat mode (Repeat off, Repeat one, Repeat all *)"));
    }

    @Test
    public void shareBuildsTheListeningToText() {
        phone = new Phone().open("Audio598321");
        phone.act("click 1");
        final String current = phone.act("option Share");
        // Share from the options menu uses the playing track, and Share from a row's menu uses
        // that row's track (row 2, Birdsong).
        assertTrue(current, current.contains("android.intent.action.SEND \"Listening to Ocean Waves\""));
        phone.act("longpress 2");
        final String row = phone.act("menu Share");
        assertTrue(row, row.contains("android.intent.action.SEND \"Listening to Birdsong\""));
    }

    @Test
    public void trackInfoFillsTheDialogForAnAssetALiveStreamAndAWebEpisode() throws Exception {
        phone = new Phone().open("Audio598321");
        phone.act("longpress 0");
        final String asset = phone.act("menu Track info");
        assertTrue(asset, asset.contains("dialog: Track info | Forest Rain | Artist | Cakmade Tones | Album | Nature Sounds | Year | 2024 | Description"));
        phone.close();

        final HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The dialog assertions below read listener counts, the bitrate and the song title from
        // this comma-separated status page.
        station.createContext("/7.html", answering("<html><body>4,1,9,50,3,128,Night Song</body></html>".getBytes(UTF_8)));
        // Any path under /episodes/ is answered with the bytes of the stub episode file.
        station.createContext("/episodes/", answering(Files.readAllBytes(new File("stubs/station/episodes/episode1.mp3").toPath())));
        station.start();
        try {
            expandedRadio();
            final String base = "http://127.0.0.1:" + station.getAddress().getPort();
            // Points track 0 at this server's /stream and track 1 at the served episode, so the
            // dialogs draw their data from this server.
            reopenWithSavedTrack("Live Radio", base + "/stream", base + "/episodes/episode1.mp3");
            phone.act("longpress 0");
            phone.act("menu Track info");
            // The live stream's dialog fills in only after the status page has been fetched, so
            // the test waits for it.
            assertTrue(phone.host.settleUntil(() -> phone.dialog() != null && phone.find("title_text") != null, 10000));
            final String dialog = phone.screen();
            assertTrue(dialog, dialog.contains("Live Radio\n\nNight Song"));
            assertTrue(dialog, dialog.contains("The station is online.\nListeners: 4 (3 unique)\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps"));
            // Closes the first dialog before the second row's info is opened.
            phone.act("button positive");
            phone.act("longpress 1");
            phone.act("menu Track info");
            assertTrue(phone.host.settleUntil(() -> phone.screen().contains("Artist | Cakmade Podcast"), 10000));
        } finally {
            station.stop(0);
        }
    }

    @Test
    public void ringtoneGoesThroughThePermissionStepsAndIsSet() {
        phone = new Phone().open("Audio598321");
        phone.act("longpress 0");
        // Setting a ringtone first asks for permission to change system settings, then opens the
        // system settings screen, then asks for storage permission; only after both grants does
        // the default ringtone URI get set.
        assertTrue(phone.act("menu Set as ringtone").contains("permission to change system settings"));
        assertTrue(phone.act("button positive").contains("started activity: android.settings.action.MANAGE_WRITE_SETTINGS"));
        assertTrue(phone.act("allow").contains("asks for android.permission.WRITE_EXTERNAL_STORAGE"));
        phone.act("allow");
        assertTrue(phone.host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(phone.activity, RingtoneManager.TYPE_RINGTONE) != null, 10000));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        expandedRadio();
        reopenWithSavedTrack("Saved Radio");
        assertTrue(phone.screen().contains("0: Saved Radio"));
        // Refresh expands the list again, so the title written into the saved file is replaced by
        // the expanded "Live Radio".
        phone.act("option Refresh");
        assertTrue(phone.host.settleUntil(() -> phone.screen().contains("0: Live Radio"), 10000));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void leavingAndReopeningKeepsThePlaylistAndTheListPosition() {
        for (String[] screen : new String[][] {{"Audio598321", "Birdsong"}, {"Audio598323", "Episode 2"}}) {
            phone = new Phone().open(screen[0]);
            // No station runs here: the episode plays as a track of the host's length.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DeviceHost.TRACK_MILLIS, 0));
            assertTrue(phone.host.settleUntil(() -> phone.screen().contains("2: " + screen[1]), 10000));
            phone.act("click 2");
            phone.act("back");
            phone.open(screen[0]);
            final RecyclerView list = (RecyclerView) phone.find("recycler");
            // After the reopen, row 2 is the first visible row, which shows the scroll position
            // was kept.
            assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
            assertEquals(screen[1], text("track_title"));
            // The playing row shows the play_state icon before its title.
            assertTrue(phone.screen().contains("2: [play_state:ic_play_arrow_black_24dp] | " + screen[1]));
            phone.close();
        }
    }
}
