package com.solmetix.laguminang.terbaru;

/**
 * Passes the lookup result for an item on to the player, and keeps the message
 * for the error codes -3 and -1.
 */
final class Audioplayer_1602655307_29ffc0789f_TrackLookupHandler implements Callbacks.TrackLookupListener {
	final Audio596549 owner;
	final AudioItem item;

	Audioplayer_1602655307_29ffc0789f_TrackLookupHandler(final Audio596549 owner, AudioItem currentItem) {
		this.owner = owner;
		item = currentItem;
	}

	@Override
	public final void onTrackFound(StreamStatus result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the stream's url. Other codes are
		// ignored.
		if (code == -3 || code == -1) {
			owner.lastBadUrl = url;
		}
	}
}
