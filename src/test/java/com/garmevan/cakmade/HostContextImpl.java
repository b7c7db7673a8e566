package com.garmevan.cakmade;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands the app's bindService and unbindService calls to the DeviceHost, which runs the
 * service as the phone would.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // The DeviceHost's answer says whether the binding took. The flags are not passed on.
        return DeviceHost.bind(intent, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Every unbind goes to the DeviceHost, including for a connection it never bound.
        DeviceHost.unbind(connection);
    }
}
