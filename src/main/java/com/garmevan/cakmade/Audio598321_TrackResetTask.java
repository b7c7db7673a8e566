/*
 * Shows dialog 2 for an item without tags. Title and description come from the item, and artist,
 * album, year and Shoutcast are set to empty strings. The views are then refreshed and
 * showingTrackInfo is set, after dialog 3 has been removed.
 */
package com.garmevan.cakmade;

final class Audio598321_TrackResetTask implements Runnable {
    Audio598321_TrackResetTask(Audio598321 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike Audio598321_InfoCallback, this prepares the dialog before the fields are filled in.
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    final Audio598321 activity;
    final AudioItem item;
}
