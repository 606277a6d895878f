package com.solmetix.laguminang.terbaru;

final class Audio596044_TrackLookupHandler
    implements Callbacks.TrackLookupListener
{

    Audio596044_TrackLookupHandler(Audio596044 audio596044, AudioItem audioitem)
    {
        this$0 = audio596044;
        item = audioitem;
    }

    @Override
    public final void onTrackFound(TrackInfo2 trackinfo2)
    {
        this$0.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        this$0.runOnUiThread(new Audio596044_TrackInfoErrorTask(this$0));
        // Only error codes -3 and -1 keep the response text in lastBadHtml; any other error leaves
        // the previous value in place.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    final Audio596044 this$0;
    final AudioItem item;
}
