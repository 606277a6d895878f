package com.solmetix.laguminang.terbaru;

final class Audio596556$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio596556 owner;

    Audio596556$17(Audio596556 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio596556.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio596556.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio596556.access$5500(owner);
        owner.showDialog(2);
    }
}
