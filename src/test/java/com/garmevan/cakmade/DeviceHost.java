package com.garmevan.cakmade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the phone's part around the app under Robolectric: it creates, starts and binds the
 * services the app asks for (Robolectric only records those calls), gives MediaPlayer a media
 * source for any data source, and lets the main looper and the background threads run.
 */
public final class DeviceHost {
    /** How long the host's MediaPlayer takes to play a track of known length. */
    public static final int TRACK_MILLIS = 30_000;

    private static DeviceHost current;

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private int startId;

    public DeviceHost() {
        current = this;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** The running instance of a service class, created if the app has not started it yet. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(new ComponentName(application, serviceClass)).get();
    }

    /** Whether the app has started or bound a service of this class. */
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
                delivered = true;
            }
        }
        return delivered;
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
