package com.solmetix.laguminang.terbaru;

final class Audio596567$18
    implements Runnable
{

    final Audio596567 audio;
    final AudioItem item;

    Audio596567$18(Audio596567 inAudio, AudioItem inItem)
    {
        super();
        audio = inAudio;
        item = inItem;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info. It follows the same steps as the TrackInfoCallback, but
        // access$5500 runs before the fields are set, and artist, album and year are always empty.
        audio.removeDialog(3);
        Audio596567.access$5300(audio);
        Audio596567.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio596567.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
