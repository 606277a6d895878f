package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602648757_f560573e8c$16 implements Downloader.Callback {

	final Audioplayer_1602648757_f560573e8c audioplayer;
	final AudioItem item;

	Audioplayer_1602648757_f560573e8c$16(Audioplayer_1602648757_f560573e8c audioplayer_1, AudioItem audioitem) {
		audioplayer = audioplayer_1;
		item = audioitem;
	}

	@Override
	public final void onTrackReady(Track track) {
		Audioplayer_1602648757_f560573e8c.access$3300(audioplayer, item, track);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 replace the shown message. All other codes are ignored.
		if (i == -3 || i == -1) {
			audioplayer.statusMessage = s;
		}
	}
}
