package com.garmevan.cakmade;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result there.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result of a delete
     */
    public interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= rather than && keeps deleting the remaining paths after a failure. The result is
            // true only if every delete worked, and true for no paths.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no callback, the result is dropped.
        if (callback != null) {
            callback.onDeleteComplete(success);
        }
    }
}
