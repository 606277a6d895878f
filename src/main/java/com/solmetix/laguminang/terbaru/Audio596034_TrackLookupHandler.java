package com.solmetix.laguminang.terbaru;

final class Audio596034_TrackLookupHandler
    implements Callbacks.TrackLookupListener
{

    Audio596034_TrackLookupHandler(Audio596034 audio596034, AudioItem audioitem)
    {
        this$0 = audio596034;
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
        this$0.runOnUiThread(new Audio596034_TrackInfoErrorTask(this$0));
        // Only error codes -3 and -1 keep the response text in lastBadHtml; any other error leaves
        // the previous value in place.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    final Audio596034 this$0;
    final AudioItem item;
}
