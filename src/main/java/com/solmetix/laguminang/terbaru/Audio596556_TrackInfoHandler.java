/*
 * Receives the result of a tag read for one Audio596556 item. It dismisses dialog 3 and clears
 * trackInfoTask and pendingTrackItem. It fills the info fields from the item and the result, then
 * opens dialog 2 scrolled to the top.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596556_TrackInfoHandler implements TrackInfoListener {
    final AudioItem item;
    final Audio596556 owner;

    Audio596556_TrackInfoHandler(Audio596556 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        // Cleared first, so the activity records no lookup in progress once this result is
        // handled.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
