/*
 * Opens the track-info dialog for an item that has no fetched metadata. It clears the activity's
 * state, sets title and description from the item, blanks the other fields and swaps dialogs.
 */
package com.garmevan.cakmade;

final class AudioTrackResetTask implements Runnable {
    AudioTrackResetTask(Audio598323 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike AudioInfoCallback, this prepares the dialog before the fields are set.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    final Audio598323 activity;
    final AudioItem item;
}
