/*
 * Takes a track-info result for one item and copies it into the owner's track-info fields. Title
 * and description always come from the item, and artist, album and year are blank when the result
 * is null. It then clears the pending lookup fields, resets the scroll position, removes dialog 3
 * and shows dialog 2.
 */
package com.solmetix.laguminang.terbaru;

final class TrackInfoHandler implements TrackInfoListener {

    final Audio596549 owner;
    final AudioItem item;

    TrackInfoHandler(Audio596549 owner, AudioItem item) {

        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Every field is set first so the dialog shows this item.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
