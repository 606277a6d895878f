/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then removes dialog 3 and shows dialog 2. Clearing trackInfoTask and
 * pendingTrackInfoItem ends the pending lookup, and the scroll position returns to 0.
 */
package com.solmetix.laguminang.terbaru;

final class ShowTrackInfoTask implements Runnable {

    final Audio596549 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio596549 owner, AudioItem item) {

        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
