/*
 * Turns the result of a track-info lookup for one AudioItem into the owner's info dialog. It
 * closes dialog 3, clears the owner's metadataTask and pendingItem, and copies the item's title
 * and description and the result's artist, album and year into the owner's trackInfo fields. It
 * then opens dialog 2, with the owner and item fixed at construction.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926_TrackInfoHandler implements TrackInfoListener {

    Audioplayer_1602647351_9223cfe926_TrackInfoHandler(Audio596034 activity, AudioItem item) {
        owner = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before any field changes, and dialog 2 is shown only after all
        // fields are set and the display is updated.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // left over from the previous track.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No path here fills trackInfoShoutcast; it is blanked on every result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$a.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    final Audio596034 owner;
    final AudioItem val$a;
}
