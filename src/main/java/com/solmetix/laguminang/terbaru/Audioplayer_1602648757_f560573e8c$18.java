package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602648757_f560573e8c$18
	implements Runnable {

	final Audioplayer_1602648757_f560573e8c audioplayer;
	final AudioItem item;

	Audioplayer_1602648757_f560573e8c$18(Audioplayer_1602648757_f560573e8c audioplayer_1, AudioItem audioitem) {
		audioplayer = audioplayer_1;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1602648757_f560573e8c.access$5300(audioplayer);
		Audioplayer_1602648757_f560573e8c.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoUrl = item.url;
		Audioplayer_1602648757_f560573e8c.access$5100(audioplayer);
		audioplayer.showingInfo = true;
		audioplayer.showDialog(2);
	}

}
