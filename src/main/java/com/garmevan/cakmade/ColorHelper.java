package com.garmevan.cakmade;

import android.content.Context;

/**
 * Names the station a shared track comes from: the app itself.
 */
public final class ColorHelper {

    private ColorHelper() {
    }

    /** The station of this app: the string resource of the app's name. */
    public static int getDefaultStationId(Context context) {
        // The context is not read; every shared track names the app.
        return R.string.app_name;
    }

    /** The name of a station given by getDefaultStationId. */
    public static String getStationName(Context context, int stationId) {
        // stationId must be a string resource id, as getDefaultStationId gives.
        return context.getString(stationId);
    }
}
