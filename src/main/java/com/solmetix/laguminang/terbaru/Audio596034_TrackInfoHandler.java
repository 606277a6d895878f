/*
 * Listener for a tag read bound to one Audio596034 item. It ends the pending lookup by clearing
 * metadataTask and pendingItem, and copies the item's title and description plus any read artist,
 * album and year. It blanks the Shoutcast field and opens dialog 2.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596034_TrackInfoHandler
    implements TrackInfoListener
{

    Audio596034_TrackInfoHandler(Audio596034 audio596034, AudioItem audioitem)
    {
        owner = audio596034;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // A null result still opens dialog 2, with the item's title and description and empty
        // artist, album and year. The views are updated before prepareTrackInfo runs.
        owner.removeDialog(3);
        // Cleared before the fields are filled, so no lookup is still recorded when the dialog
        // opens.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    final Audio596034 owner;
    final AudioItem item;
}
