/*
 * Runnable that clears Audio596034's metadataTask and pendingItem, fills its info fields from the
 * item alone and opens dialog 2. Artist, album, year and Shoutcast are left blank.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596034_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // Opens the same dialog with no lookup data. Here prepareTrackInfo runs before the fields
        // are set and the views updated.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        // Reset to 0, so each opening starts at the top rather than where an earlier dialog was
        // scrolled.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio596034_ShowTrackInfoTask(Audio596034 audio596034, AudioItem audioitem)
    {
        owner = audio596034;
        item = audioitem;
    }

    final Audio596034 owner;
    final AudioItem item;
}
