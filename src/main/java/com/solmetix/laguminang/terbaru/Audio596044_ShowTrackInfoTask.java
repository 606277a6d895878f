/*
 * Runnable that clears Audio596044's metadataTask and pendingInfoItem, fills its info fields from
 * the item alone and opens dialog 2. Artist, album, year and Shoutcast are left blank.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596044_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // Opens the same dialog with no lookup data. Here prepareTrackInfo runs before the fields
        // are set and the views updated.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingInfoItem = null;
        // Reset to 0, so the dialog opens at the top whatever an earlier item left.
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

    Audio596044_ShowTrackInfoTask(Audio596044 audio596044, AudioItem audioitem)
    {
        owner = audio596044;
        item = audioitem;
    }

    final Audio596044 owner;
    final AudioItem item;
}
