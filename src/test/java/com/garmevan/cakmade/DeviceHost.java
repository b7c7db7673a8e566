package com.garmevan.cakmade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the phone's part around the app under Robolectric: it creates, starts and binds the
 * services the app asks for (Robolectric only records those calls), gives MediaPlayer a media
 * source for each data source as the phone would find it, reads the ID3v2 tags of a track opened
 * as a file descriptor (an asset) for MediaMetadataRetriever, and lets the main looper and the
 * background threads run.
 */
public final class DeviceHost {
    /** How long the host's MediaPlayer takes to play a track of known length. */
    public static final int TRACK_MILLIS = 30_000;

    private static DeviceHost current;

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    public DeviceHost() {
        current = this;
        ShadowMediaPlayer.setMediaInfoProvider(DeviceHost::mediaInfo);
        // Keyed as Robolectric keys a descriptor; the tags are added as the app opens the track.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            final String key = fd.toString() + offset;
            // Not closed: the descriptor stays the app's; positional reads leave its position.
            final FileChannel channel = new FileInputStream(fd).getChannel();
            final long[] at = {offset};
            addId3Tags(length -> {
                final ByteBuffer bytes = ByteBuffer.allocate(length);
                channel.read(bytes, at[0]);
                at[0] += length;
                return bytes.array();
            }, key);
            return key;
        });
    }

    /**
     * The media of a data source: a web address is opened as the phone opens it, so one that does
     * not answer has none (the player fails) and one that answers with no length is a live stream,
     * which never completes and has no duration; any other source is a track of TRACK_MILLIS.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        final String source = ReflectionHelpers.getField(dataSource, "dataSource");
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        }
        final long length;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                connection.getResponseCode(); // throws when nothing answers
                length = connection.getContentLengthLong();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
        if (length >= 0) {
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        }
        final ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        live.duration = -1;
        return live;
    }

    /** Reads the next bytes of a track. */
    interface TrackBytes {
        byte[] next(int length) throws IOException;
    }

    /** The title, artist, album and year frames of the track's ID3v2 tag, for the retriever under this key. */
    static void addId3Tags(TrackBytes track, String key) {
        try {
            final byte[] h = track.next(10);
            if (h[0] != 'I' || h[1] != 'D' || h[2] != '3') {
                return;
            }
            final byte[] t = track.next(syncsafe(h, 6));
            for (int i = 0; i + 10 <= t.length && t[i] != 0; ) {
                final String frame = new String(t, i, 4, StandardCharsets.ISO_8859_1);
                final int size = h[3] >= 4 ? syncsafe(t, i + 4) : ByteBuffer.wrap(t, i + 4, 4).getInt();
                final int metadataKey = "TIT2".equals(frame) ? MediaMetadataRetriever.METADATA_KEY_TITLE
                        : "TPE1".equals(frame) ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                        : "TALB".equals(frame) ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                        : "TYER".equals(frame) || "TDRC".equals(frame) ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                if (metadataKey >= 0 && size > 1) {
                    final Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                    final String text = new String(t, i + 11, size - 1, encodings[t[i + 10] & 3]);
                    ShadowMediaMetadataRetriever.addMetadata(key, metadataKey, text.replaceAll("\\u0000+$", ""));
                }
                i += 10 + size;
            }
        } catch (IOException | RuntimeException e) {
            // no readable tag: the retriever knows nothing of this track
        }
    }

    private static int syncsafe(byte[] bytes, int at) {
        return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7 | (bytes[at + 3] & 0x7f);
    }

    /** The running instance of a service class, created if the app has not started it yet. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(new ComponentName(application, serviceClass)).get();
    }

    /** Whether a service of this class runs: started or bound, and not destroyed since. */
    public boolean isRunning(Class<? extends Service> serviceClass) {
        return services.containsKey(serviceClass.getName());
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(serviceClass).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    static boolean bind(Intent intent, ServiceConnection connection) {
        if (current == null || intent.getComponent() == null) {
            return false;
        }
        final ComponentName component = intent.getComponent();
        final IBinder binder = current.controller(component).get().onBind(intent);
        current.connections.put(connection, component);
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            if (current.connections.containsKey(connection)) {
                connection.onServiceConnected(component, binder);
            }
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        if (current != null) {
            current.connections.remove(connection);
        }
    }

    /** Starts each service the app has asked for since the last call, in order. */
    public boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                ServiceController<? extends Service> controller = controller(intent.getComponent());
                controller.get().onStartCommand(intent, 0, ++startId);
                lastStartIds.put(intent.getComponent().getClassName(), startId);
                delivered = true;
            }
        }
        return delivered;
    }

    /** Destroys each service that has stopped itself after its last start and is not bound, as the phone does. */
    private void destroyStoppedServices() {
        services.entrySet().removeIf(entry -> {
            final Service service = entry.getValue().get();
            final boolean stopped = shadowOf(service).isStoppedBySelf()
                    && Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartIds.get(entry.getKey()))
                    && !connections.containsValue(new ComponentName(application, service.getClass()));
            if (stopped) {
                entry.getValue().destroy();
                if (shadowOf(service).getLastForegroundNotification() != null) {
                    // The phone takes down the notification of a destroyed foreground service.
                    ((android.app.NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(shadowOf(service).getLastForegroundNotificationId());
                }
            }
            return stopped;
        });
    }

    /** Runs what is due on the main looper and in the services, and gives background threads time. */
    public void settle() {
        settle(2000);
    }

    /** Like settle(), waiting up to the given real time for background work to report back. */
    public void settle(long maxRealMillis) {
        final long deadline = System.currentTimeMillis() + maxRealMillis;
        int quietRounds = 0;
        while (System.currentTimeMillis() < deadline && quietRounds < 10) {
            final boolean busy = deliverStartedServices() | !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper();
            destroyStoppedServices();
            quietRounds = busy ? 0 : quietRounds + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the given time pass on the device clock (playback moves on), settling as it goes. */
    public void waitDevice(long millis) {
        for (long passed = 0; passed < millis; passed += 500) {
            ShadowLooper.idleMainLooper(Math.min(500, millis - passed), java.util.concurrent.TimeUnit.MILLISECONDS);
            settle(200);
        }
    }

    /** Settles until the condition holds or the real time runs out; returns the condition. */
    public boolean settleUntil(java.util.function.BooleanSupplier condition, long maxRealMillis) {
        final long deadline = System.currentTimeMillis() + maxRealMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            settle(100);
        }
        return condition.getAsBoolean();
    }
}
