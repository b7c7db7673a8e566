/*
 * When track info arrives, replaces one of the activity's dialogs with another and first refills
 * the activity's track-info fields from the item and the result.
 */
package com.garmevan.cakmade;

final class AudioInfoCallback implements InfoCallback {
    AudioInfoCallback(Audio598323 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onInfoReady(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked. The title and
        // description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
    final Audio598323 activity;
    final AudioItem item;
}
