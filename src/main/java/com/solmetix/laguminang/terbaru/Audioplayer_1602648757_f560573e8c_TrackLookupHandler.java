/*
 * Passes a stream status lookup for one AudioItem back to the owner. onTrackFound calls
 * showTrackInfo with the captured item, and onError may record the url in lastBadHtml.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602648757_f560573e8c_TrackLookupHandler implements Callbacks.TrackLookupListener {

	final Audio596567 audioplayer;
	final AudioItem item;

	Audioplayer_1602648757_f560573e8c_TrackLookupHandler(Audio596567 audioplayer_1, AudioItem audioitem) {
		audioplayer = audioplayer_1;
		item = audioitem;
	}

	@Override
	public final void onTrackFound(StreamStatus track) {
		audioplayer.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int code) {
		// Only status codes -3 and -1 replace the shown message. All other codes are ignored.
		if (code == -3 || code == -1) {
			audioplayer.lastBadHtml = url;
		}
	}
}
