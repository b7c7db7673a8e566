/*
 * Checks the two background metadata tasks against controlled inputs and reads back what each
 * hands to its callback. lookUp runs StreamMetadataTask against a local HttpServer whose answer is
 * set through the status and page fields. AssetMetadataTask reads descriptors whose tags or
 * failures are registered in Robolectric's ShadowMediaMetadataRetriever. Both tests go through
 * awaitMain, which drives the main looper until a result arrives, because the tasks deliver their
 * callbacks there.
 */
package com.garmevan.cakmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Set by the test before each lookUp and read by the server's handler thread when it builds
     * the /7.html reply.
     */
    private int status;
    private String page;

    /** Runs the task on the stream URL; returns what the listener heard, in order. */
    private List<Object> lookUp(String url) {
        final List<Object> heard = new ArrayList<>();
        new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onTrackLoaded(ShoutcastInfo shoutcastInfo) {
                heard.add(shoutcastInfo);
            }

            @Override
            public void onLoadError(String message, int httpStatusCode) {
                // On failure the list gains the message and then the code, so a failed lookup
                // leaves three entries: message, code, ShoutcastInfo.
                heard.add(message);
                heard.add(httpStatusCode);
            }
        }).execute(url);
        // The whole condition picks the branch, so an empty list is returned as "not ready".
        // Waiting ends only once a ShoutcastInfo is last, which also covers a failure that is
        // followed by ShoutcastInfo.none().
        awaitMain(() -> heard.isEmpty() || heard.get(heard.size() - 1) instanceof ShoutcastInfo ? heard : null);
        return heard;
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so posted callbacks run, then
     * sleeping 20 ms. An interrupt or the deadline ends the wait with an AssertionError.
     */
    private static <T> T awaitMain(Supplier<T> result) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            final T value = result.get();
            // A null or an empty List both count as no result yet.
            if (value != null && !(value instanceof List && ((List<?>) value).isEmpty())) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no result");
    }

    @Test
    public void streamTaskReadsSevenHtmlAndReportsEachFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, yet lookUp is given the /stream URL. The parsed values below
        // therefore come from the status page on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            status = 200;
            // The seven comma-separated fields map in order onto the ShoutcastInfo fields. The
            // title keeps its own comma and has "&amp;" decoded to "&".
            page = "<html><body>3,1,5,100,2,128,Rain, Waves &amp; Birds</body></html>";
            ShoutcastInfo info = (ShoutcastInfo) lookUp(url).get(0);
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.serverStatus);
            assertEquals(5, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Rain, Waves & Birds", info.getSongTitle());

            // A page without the fields reports the URL with code -3. With status 404 the HTTP
            // code itself is reported.
            page = "<html><body>offline</body></html>";
            assertEquals(List.of(url, -3, ShoutcastInfo.none()), lookUp(url));
            status = 404;
            assertEquals(List.of(url, 404, ShoutcastInfo.none()), lookUp(url));
        } finally {
            server.stop(0);
        }
        // Binding to port 0 and closing the socket again leaves a free port that refuses
        // connections, which yields code -1.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final String refused = "http://127.0.0.1:" + closedPort + "/listen.pls";
        List<Object> heard = lookUp(refused);
        assertEquals(List.of(refused, -1), heard.subList(0, 2));
        // The same instance as ShoutcastInfo.none() is expected, not just an equal one.
        assertSame(ShoutcastInfo.none(), heard.get(2));
    }

    @Test
    public void assetTaskHandsOverTagsOrNull() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor tagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The shadow finds metadata by this file descriptor, offset and length, so they must match
        // what the task's descriptor gives it.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        final List<TrackInfo> infos = new ArrayList<>();
        new AssetMetadataTask(infos::add).execute(tagged);
        TrackInfo info = awaitMain(() -> infos.isEmpty() ? null : infos.get(0));
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2024", info.year);

        AssetFileDescriptor unreadable = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // Registering an exception for this source makes reading it fail, and the task then hands
        // over null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(unreadable.getFileDescriptor(), 0, 10), new IllegalArgumentException());
        new AssetMetadataTask(infos::add).execute(unreadable);
        // The second task appends to the same list, so the wait is for a size of 2.
        awaitMain(() -> infos.size() == 2 ? infos : null);
        assertNull(infos.get(1));
    }
}
