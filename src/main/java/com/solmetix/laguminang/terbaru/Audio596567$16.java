package com.solmetix.laguminang.terbaru;

final class Audio596567$16
    implements Downloader.Callback
{

    final Audio596567 audio;
    final AudioItem item;

    Audio596567$16(Audio596567 inAudio, AudioItem inItem)
    {
        super();
        audio = inAudio;
        item = inItem;
    }

    @Override
    public final void onSuccess(Track track)
    {
        Audio596567.access$3300(audio, item, track);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored here.
        if(errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
