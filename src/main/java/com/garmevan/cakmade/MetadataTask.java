package com.garmevan.cakmade;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of what the Track Info dialog shows, run off the main thread. The subclass reads its
 * source in load() and hands the result over in deliver(), which runs on the main thread. A
 * canceled task delivers nothing.
 *
 * @param <P> what the task is executed with (a URL, a path or an asset descriptor)
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {

    @SafeVarargs
    @Override
    protected final Void doInBackground(P... params) {
        // A task executed with no argument gets null in load.
        load(params.length > 0 ? params[0] : null);
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        // AsyncTask calls this only for a task that was not cancelled, so a cancelled task never
        // reaches deliver.
        deliver();
    }

    /** Reads the source; runs on a background thread. */
    protected abstract void load(P source);

    /** Hands the result to the caller; runs on the main thread. */
    protected abstract void deliver();

    /** Artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag, so any field of the result may be null.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
