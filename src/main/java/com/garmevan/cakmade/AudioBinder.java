package com.garmevan.cakmade;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service hands to its clients, so they can reach the service object itself.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        // A weak reference, so a client holding the binder does not keep the service alive. get()
        // returns null once the service has been collected.
        serviceReference = new WeakReference<>(service);
    }
}
