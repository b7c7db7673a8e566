/*
 * Handles requests one at a time on the IntentService worker thread. onHandleIntent reads the
 * item, folder and type extras and calls saveSound. saveSound picks the public folder, builds the
 * MediaStore row, opens the audio through openAudio and writes it through MediaStore (Android 10
 * and later) or to a plain file. It returns the new content URI, which onHandleIntent sets as the
 * default before it broadcasts the result locally.
 */
package com.garmevan.cakmade;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification sound or alarm sound: copies its audio (an asset from
 * the playlist's folder, a file or an http URL) to the public Ringtones, Notifications or Alarms
 * folder, adds it to MediaStore with the matching flag, sets it as the default of that type and
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.garmevan.cakmade.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.garmevan.cakmade.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.garmevan.cakmade.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.garmevan.cakmade.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.garmevan.cakmade.SetRingtoneService.ERROR";

    /**
     * Limits the web connect and each read to 15 seconds; it does not apply to assets or files.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a missing item, a null URI from saveSound or any thrown exception, and
        // each of these leads to the ERROR broadcast.
        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type extra means the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                Uri uri = saveSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is also caught, for example a SecurityException from setting the
            // default, so a failure still ends in the ERROR broadcast.
            e.printStackTrace();
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // LocalBroadcastManager matches a category only if the receiver's filter lists it, so
        // receivers must add CATEGORY_DEFAULT to their filters or they will not get the result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the item's audio into the public folder of the type and adds it to MediaStore. */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, such as TYPE_ALL, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // For example, "tones/bell.ogg" gives "bell.ogg". The fallback name is used when the URI
        // has no path segment.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound.mp3";
        }
        // Guessed from the file name's extension; when it is unknown, audio/mpeg is stored.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        // item.title must not be null; an empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // At most one flag is true. A type such as TYPE_ALL sets none of them, yet its file still
        // goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The stream is opened before either branch and closed by the finally block in both. On
        // Android 10 and later, a null insert result closes it unread.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 MediaStore writes the file into the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                return uri;
            }
            // An existing file of the same name in the folder is overwritten.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // DATA gives MediaStore the path of the file just written; the content URI that insert
            // returns is what onHandleIntent sets as the default.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    /**
     * Always closes out, even when a read or write fails, but leaves in for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the folder: folder "tones" and uri "bell.ogg" open
            // "tones/bell.ogg", and a null or empty folder opens the uri alone.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isWebAddress()) {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }
}
