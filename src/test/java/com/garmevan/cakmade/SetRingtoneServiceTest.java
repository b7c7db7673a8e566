/*
 * Tests SetRingtoneService by starting it with an asset AudioItem, a folder and a sound type, then
 * waiting for its RINGTONE_SET or ERROR local broadcast. For each of the three sound types, the
 * test follows the system setting to a media store row and checks the copied file's folder, its
 * size and the type flags. One receiver is registered on the first call, and each call appends a
 * "started" marker so the wait ends when a newer entry follows it.
 */
package com.garmevan.cakmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.garmevan.cakmade.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceHost host = new DeviceHost();
    /**
     * Broadcast actions heard, interleaved with the "started" markers that setSound appends.
     */
    private final List<String> heard = new ArrayList<>();

    /** Starts the service for the asset as the screens do; returns the broadcast it answers. */
    private String setSound(String asset, int type) {
        // The list is empty only before the first call, because every call appends a marker, so
        // the receiver is registered once per test.
        if (heard.isEmpty()) {
            IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
            filter.addAction(PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent.getAction());
                }
            }, filter);
        }
        heard.add("started");
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Rain", "", AudioItem.Type.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio598321/playlist_0");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        app.startService(intent);
        // Waits until an entry newer than this call's marker arrives, which is the service's
        // answer.
        assertTrue(host.settleUntil(() -> !heard.get(heard.size() - 1).equals("started"), 10000));
        return heard.get(heard.size() - 1);
    }

    @Test
    public void assetBecomesEachDefaultSound() {
        // Parallel arrays: index i pairs a sound type with its expected folder, media store flag
        // and system setting.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound("rain.mp3", types[i]));
            // The setting holds the content URI of the media store row for the copied sound.
            String set = Settings.System.getString(app.getContentResolver(), settings[i]);
            try (Cursor row = app.getContentResolver().query(Uri.parse(set), null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // The copy lies in the standard directory for its type, such as the notifications
                // folder for TYPE_NOTIFICATION.
                assertEquals(folders[i], copy.getParentFile().getName());
                assertTrue(copy.length() > 0);
                for (String flag : flags) {
                    // Only the flag of the current type is 1; for TYPE_ALARM, IS_ALARM must be 1
                    // and IS_RINGTONE and IS_NOTIFICATION 0.
                    assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                }
            }
        }
    }

    @Test
    public void missingAssetGivesError() {
        // An asset name with no asset behind it ends in the ERROR broadcast instead of
        // RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE));
    }
}
