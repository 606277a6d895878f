package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602648757_f560573e8c$17
	implements TrackInfoCallback {

	final Audioplayer_1602648757_f560573e8c audioplayer;
	final AudioItem item;

	Audioplayer_1602648757_f560573e8c$17(Audioplayer_1602648757_f560573e8c audioplayer_1, AudioItem audioitem) {
		audioplayer = audioplayer_1;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audioplayer.removeDialog(3);
		Audioplayer_1602648757_f560573e8c.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		// A null trackinfo still opens dialog 2, with artist, album and genre blank. Title and URL
		// always come from the item.
		if (trackinfo != null) {
			audioplayer.infoArtist = trackinfo.artist;
			audioplayer.infoAlbum = trackinfo.album;
			audioplayer.infoGenre = trackinfo.genre;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		} 
		audioplayer.infoComment = "";
		audioplayer.infoUrl = item.url;
		Audioplayer_1602648757_f560573e8c.access$5100(audioplayer);
		audioplayer.showingInfo = true;
		Audioplayer_1602648757_f560573e8c.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
