/*
 * Runs download requests sent as intents on a single worker thread, writing each uri to a temp
 * file and renaming it into place. Each step is reported by local broadcast carrying the request's
 * extras. onStartCommand counts the pending requests of each uri in activeUris and queues them,
 * while a cancel stores a time in cancelTimes that download checks before, during and after
 * reading. The service stops itself when activeUris becomes empty.
 */
package com.garmevan.cakmade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a uri to a file, one request at a time: it writes to the temp path beside TO_PATH
 * and renames the file to TO_PATH when it is complete. It broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR with the request's extras. The CANCEL action stops a queued or
 * running download of a uri that was requested before the cancel.
 */
public class FileDownloader extends Service {
    //Suffix of the file being written
    static final String TEMP_SUFFIX = ".tmp";
    //Least time between progress broadcasts
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * One worker thread runs the requests one at a time, in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    //Uris requested and not finished, with their number of requests
    private final Map<String, Integer> activeUris = new ConcurrentHashMap<>();
    //Time of the last cancel of each uri
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * The newest start id; stopSelf(int) stops the service only when it matches the latest start,
     * so a start that arrives meanwhile keeps the service alive.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        if ("com.example.app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // With no TIMESTAMP the cancel is stamped now. It hits only requests stamped at or
            // before it: a request at 1000 and a cancel at 1500 cancel it, but a new request at
            // 2000 still runs.
            cancelTimes.put(uri, intent.getLongExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis()));
            // A uri that is not being downloaded here is reported cancelled at once.
            if (!activeUris.containsKey(uri)) {
                broadcast("com.example.app.FileDownloader.broadcast.CANCELLED", intent);
                stopIfIdle();
            }
        } else {
            // Duplicate requests add up, so two requests for one uri give 2 and the uri stays
            // active until both have run.
            activeUris.merge(uri, 1, Integer::sum);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Returning null removes the key after its last request, which lets stopIfIdle
                    // see an empty map.
                    activeUris.computeIfPresent(uri, (key, count) -> (count > 1) ? count - 1 : null);
                    stopIfIdle();
                }
            });
        }
        // Requests are not redelivered if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download; queued requests that have not started are dropped and
        // send no broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (activeUris.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private boolean isCancelled(final Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra("com.example.app.extra.FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any stored cancel of its uri cancels it.
        return (cancelTime != null)
                && (cancelTime >= request.getLongExtra("com.example.app.extra.TIMESTAMP", 0));
    }

    private void broadcast(final String action, final Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, among them AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT,
        // go back with every broadcast.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(final Intent request, final String message) {
        // The message is put on the request intent itself, so later broadcasts of this request
        // carry it too.
        request.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        broadcast("com.example.app.FileDownloader.broadcast.ERROR", request);
    }

    /**
     * Runs one download request on the worker thread
     * @param request       the intent of the request
     */
    private void download(final Intent request) {
        final String uri = request.getStringExtra("com.example.app.extra.FROM_URI");
        final String toPath = request.getStringExtra("com.example.app.extra.TO_PATH");
        // Checked before connecting, so a request cancelled while queued sends CANCELLED and never
        // DOWNLOADING.
        if (isCancelled(request)) {
            broadcast("com.example.app.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        broadcast("com.example.app.FileDownloader.broadcast.DOWNLOADING", request);
        // Writing beside the target means a partial download never appears at TO_PATH.
        final File tempFile = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any code but 200 is an error, including a redirect that HttpURLConnection does not
            // follow itself.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + " " + uri);
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable =
                    request.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(request, "Unacceptable type " + type + " " + uri);
                return;
            }
            // This is -1 when the server gives no length, and it is broadcast as TOTAL_BYTES as it
            // is.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            long lastBroadcast = 0;
            tempFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // lastBroadcast starts at 0, so the first chunk is always reported, then at
                    // most one PROGRESS every 250 ms.
                    if (System.currentTimeMillis() - lastBroadcast >= PROGRESS_INTERVAL_MILLIS) {
                        lastBroadcast = System.currentTimeMillis();
                        request.putExtra("com.example.app.extra.PROGRESS_BYTES", progress);
                        request.putExtra("com.example.app.extra.TOTAL_BYTES", total);
                        broadcast("com.example.app.FileDownloader.broadcast.PROGRESS", request);
                    }
                }
            }
            // Checked again because a cancel can come after the last chunk; the partial temp file
            // is removed.
            if (isCancelled(request)) {
                tempFile.delete();
                broadcast("com.example.app.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            final File file = new File(toPath);
            // The old file is deleted first, as renameTo may fail when the target exists.
            file.delete();
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast("com.example.app.FileDownloader.broadcast.DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            tempFile.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or type.
                connection.disconnect();
            }
        }
    }
}
