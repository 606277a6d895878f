package com.solmetix.laguminang.terbaru;

/**
 * Passes the lookup result for an item on to the player, and keeps the message
 * for the error codes -3 and -1.
 */
final class Audioplayer_1602655307_29ffc0789f_TrackLookupHandler implements Callbacks.TrackLookupListener {
	final Audio596549 this$0;
	final AudioItem item;

	Audioplayer_1602655307_29ffc0789f_TrackLookupHandler(final Audio596549 paramAudioplayer, AudioItem currentItem) {
		this$0 = paramAudioplayer;
		item = currentItem;
	}

	@Override
	public final void onTrackFound(TrackInfo2 result) {
		this$0.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String source, int operation) {
		// Only codes -3 and -1 store the source as the player's error message. Other codes are
		// ignored.
		if (operation == -3 || operation == -1) {
			this$0.lastBadUrl = source;
		}
	}
}
