package com.solmetix.laguminang.terbaru;

final class Audio596556$18 implements Runnable
{
    final AudioItem   item;
    final Audio596556 owner;

    Audio596556$18(final Audio596556 audio, final AudioItem audioitem)
    {
        owner = audio;
        item  = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3); Audio596556.access$5300(owner);
        Audio596556.access$5500(owner);

        // This shows only the item's own title and description, with every other field blank.
        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        Audio596556.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
