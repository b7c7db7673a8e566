package com.garmevan.cakmade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Tells whether the device is online, and whether the network allows downloads. It works with
 * the application context handed to init(); before that it reports no network.
 */
public class ConnectivityChecker {
    //Application context, set by init
    static Context appContext;

    /**
     * Hands the checker the application context
     * @param context       any context of the app
     */
    public static void init(final Context context) {
        // The application context is kept rather than the one passed in, so the static field does
        // not hold on to an activity.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        // Null before init, so every check then reports no network.
        return (appContext == null) ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Checks for a connected network
     * @return          true if any network is connected
     */
    public static boolean isAvailable() {
        final ConnectivityManager manager = getManager();
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * Checks whether downloads may be kept: any network
     */
    public static boolean isPinAllowed() {
        return isAvailable();
    }

    /**
     * Checks whether downloads may be started: an unmetered network
     */
    public static boolean isDownloadAllowed() {
        // isAvailable() is true only when there is a manager, so the metered check never gets a
        // null manager.
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getManager());
    }
}
