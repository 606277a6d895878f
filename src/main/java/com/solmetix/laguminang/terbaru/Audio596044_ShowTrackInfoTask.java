package com.solmetix.laguminang.terbaru;

final class Audio596044_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // Opens the same dialog with no lookup data. Here prepareTrackInfo runs before the fields
        // are set and the views updated.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio596044_ShowTrackInfoTask(Audio596044 audio596044, AudioItem audioitem)
    {
        this$0 = audio596044;
        item = audioitem;
    }

    final Audio596044 this$0;
    final AudioItem item;
}
