package com.solmetix.laguminang.terbaru;

final class Audio596034_TrackInfoHandler
    implements TrackInfoListener
{

    Audio596034_TrackInfoHandler(Audio596034 audio596034, AudioItem audioitem)
    {
        this$0 = audio596034;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // A null result still opens dialog 2, with the item's title and description and empty
        // artist, album and year. The views are updated before prepareTrackInfo runs.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }

    final Audio596034 this$0;
    final AudioItem item;
}
