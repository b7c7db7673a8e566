package com.garmevan.cakmade;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Refuses a service PendingIntent made without FLAG_IMMUTABLE or FLAG_MUTABLE, as Android 12+
 * does for an app that targets it (Robolectric alone accepts it).
 */
@Implements(PendingIntent.class)
public class HostPendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        // Either flag meets the rule. An app that targets below S may still pass neither.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S
                && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
            throw new IllegalArgumentException("Targeting S+ requires FLAG_IMMUTABLE or FLAG_MUTABLE");
        }
        // Accepted calls go on unchanged to Robolectric's own getService.
        return ShadowPendingIntent.getService(context, requestCode, intent, flags);
    }
}
