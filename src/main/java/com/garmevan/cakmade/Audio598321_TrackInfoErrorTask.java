/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.garmevan.cakmade;

import android.widget.Toast;

final class Audio598321_TrackInfoErrorTask implements Runnable {
    Audio598321_TrackInfoErrorTask(Audio598321 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    final Audio598321 activity;
}
