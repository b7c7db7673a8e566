/*
 * Forwards loaded stream metadata, together with its item, to the activity's showTrackInfo. On
 * failure it may keep the message in lastBadHtml; nothing else is done with the error here.
 */
package com.garmevan.cakmade;

final class AudioTrackLoadListener implements StreamMetadataTask.Listener {
    AudioTrackLoadListener(Audio598323 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackLoaded(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }
    @Override
    public final void onLoadError(String message, int httpStatusCode) {
        // Keeps the message only for these two error codes.
        if (httpStatusCode == StreamMetadataTask.ERROR_UNREADABLE
                || httpStatusCode == StreamMetadataTask.ERROR_CONNECTION) {
            activity.lastBadHtml = message;
        }
    }

    final Audio598323 activity;
    final AudioItem item;
}
