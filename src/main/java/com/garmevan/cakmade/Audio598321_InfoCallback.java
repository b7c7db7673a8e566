/*
 * Fills the activity's track-info fields from an item and the tags read for it, then shows dialog
 * 2 after removing dialog 3. The fields are written directly on the activity, and
 * updateTrackInfoViews runs only after all of them are set.
 */
package com.garmevan.cakmade;

final class Audio598321_InfoCallback implements InfoCallback {
    Audio598321_InfoCallback(Audio598321 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onInfoReady(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.infoTitle = item.title;
        // A null TrackInfo, which AssetMetadataTask delivers when the asset cannot be read, leaves
        // artist, album and year as empty strings instead of null.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
    final Audio598321 activity;
    final AudioItem item;
}
