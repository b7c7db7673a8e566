/*
 * Stand-in for the internet radio station and the podcast host that the "Radio and Podcast"
 * screen (Audio598323) plays from. A SHOUTcast-like server on the JDK's HttpServer:
 *
 *   /listen.pls  a playlist naming http://localhost:PORT/stream
 *   /stream      audio/mpeg: the mp3 files of stubs/station/songs, one after another, looping,
 *                sent at about their bitrate; every listener hears the same point of the broadcast
 *   /7.html      SHOUTcast's status page, computed from what the station is doing:
 *                currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 *   /episodes/*  the files of stubs/station/episodes
 *
 * Run from the repository root: java stubs/station/Station.java [port]   (port 8000 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Station {
    private static final int MAX_LISTENERS = 32;
    private static final int TICKS_PER_SECOND = 10;

    private final File songs;
    private final File episodes;
    private final Set<BlockingQueue<byte[]>> listeners = new CopyOnWriteArraySet<>();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private volatile int peakListeners;
    private volatile int bitrate;
    private volatile String songTitle = "";

    Station(File base) {
        songs = new File(base, "songs");
        episodes = new File(base, "episodes");
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final Station station = new Station(new File("stubs/station"));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/listen.pls", exchange -> station.send(exchange, 200, "audio/x-scpls",
                ("[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + port + "/stream\n"
                        + "Title1=Station\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/7.html", station::statusPage);
        server.createContext("/stream", station::listen);
        server.createContext("/episodes/", station::episode);
        Thread broadcast = new Thread(station::broadcast, "broadcast");
        broadcast.setDaemon(true);
        broadcast.start();
        server.start();
        System.out.println("Station on http://localhost:" + port + "/listen.pls (Ctrl-C stops it)");
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void statusPage(HttpExchange exchange) throws IOException {
        String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.size() + "," + (bitrate > 0 ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + listenerAddresses.size() + "," + bitrate + "," + title
                + "</body></html>";
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private void episode(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/episodes/".length());
        File file = new File(episodes, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
    }

    /** One listener of /stream: gets the broadcast's chunks until it hangs up. */
    private void listen(HttpExchange exchange) throws IOException {
        if (listeners.size() >= MAX_LISTENERS) {
            send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(4 * TICKS_PER_SECOND);
        listeners.add(queue);
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners = Math.max(peakListeners, listeners.size());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                byte[] chunk = queue.poll(5, TimeUnit.SECONDS);
                if (chunk != null) {
                    out.write(chunk);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            listeners.remove(queue);
            exchange.close();
        }
    }

    /** Plays the songs one after another, forever, handing each tick's bytes to every listener. */
    private void broadcast() {
        while (true) {
            File[] files = songs.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
            if (files == null || files.length == 0) {
                bitrate = 0;
                songTitle = "";
                sleep(1000);
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                byte[] data;
                try {
                    data = Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    continue;
                }
                String title = id3Title(data);
                songTitle = title != null ? title : file.getName().replaceFirst("\\.[^.]*$", "");
                bitrate = frameBitrate(data);
                int chunk = Math.max(1, (bitrate > 0 ? bitrate : 128) * 1000 / 8 / TICKS_PER_SECOND);
                long next = System.nanoTime();
                for (int at = 0; at < data.length; at += chunk) {
                    byte[] piece = Arrays.copyOfRange(data, at, Math.min(data.length, at + chunk));
                    for (BlockingQueue<byte[]> queue : listeners) {
                        queue.offer(piece); // a listener that falls behind misses the piece
                    }
                    next += 1_000_000_000L / TICKS_PER_SECOND;
                    sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
                }
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Size of the ID3v2 tag at the start of the data, 0 when there is none. */
    private static int id3Size(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        return 10 + syncsafe(data, 6);
    }

    private static int syncsafe(byte[] data, int at) {
        return (data[at] & 0x7f) << 21 | (data[at + 1] & 0x7f) << 14 | (data[at + 2] & 0x7f) << 7
                | (data[at + 3] & 0x7f);
    }

    /** The TIT2 (title) frame of an ID3v2.3 or 2.4 tag, or null. */
    static String id3Title(byte[] data) {
        int end = Math.min(data.length, id3Size(data));
        int version = end > 0 ? data[3] : 0;
        for (int at = 10; version >= 3 && at + 10 <= end; ) {
            String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
            int size = version == 4 ? syncsafe(data, at + 4)
                    : (data[at + 4] & 0xff) << 24 | (data[at + 5] & 0xff) << 16
                    | (data[at + 6] & 0xff) << 8 | (data[at + 7] & 0xff);
            if (size <= 0 || at + 10 + size > end) {
                return null;
            }
            if (id.equals("TIT2")) {
                int encoding = data[at + 10];
                String text = new String(data, at + 11, size - 1, encoding == 0 ? StandardCharsets.ISO_8859_1
                        : encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2 ? StandardCharsets.UTF_16BE
                        : StandardCharsets.UTF_8);
                return text.replace("\u0000", "").trim();
            }
            at += 10 + size;
        }
        return null;
    }

    /** The bitrate in kbit/s from the first MPEG audio frame header, 0 when none is found. */
    static int frameBitrate(byte[] data) {
        final int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        final int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        for (int at = id3Size(data); at + 4 <= data.length; at++) {
            if ((data[at] & 0xff) == 0xff && (data[at + 1] & 0xe0) == 0xe0) {
                int version = (data[at + 1] >> 3) & 3;   // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
                int layer = (data[at + 1] >> 1) & 3;     // 1 = Layer III
                int index = (data[at + 2] >> 4) & 15;
                if (version != 1 && layer == 1 && index != 0 && index != 15) {
                    return version == 3 ? mpeg1[index] : mpeg2[index];
                }
            }
        }
        return 0;
    }
}
