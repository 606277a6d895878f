/*
 * Listener for a tag read bound to one Audio596022 item. On any result, null included, it clears
 * the pending lookup and copies the item's title and description into the activity. It adds the
 * read artist, album and year, then opens dialog 2.
 */
package com.solmetix.laguminang.terbaru;

/**
 * Dismisses dialog 3, then fills the track-info fields and shows dialog 2.
 */
final class Audio596022_TrackInfoHandler implements TrackInfoListener {
    final Audio596022 audio;
    final AudioItem item;

    Audio596022_TrackInfoHandler(Audio596022 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        //if failed then trackInfo = null;
        audio.removeDialog(3);
        // Cleared first, so the finished lookup no longer counts as pending.
        audio.infoTask = null;
        audio.pendingInfoItem = null;

        // Title and description always come from the item. A null result blanks artist, album and
        // year rather than keeping earlier values.
        audio.trackInfoTitle = item.title;
        if (null != trackInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field never comes from a tag read, so it is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Every field is assigned before showDialog(2), so the dialog shows this item's values.
        audio.trackInfoShowing = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
