package com.solmetix.laguminang.terbaru;

/**
 * Fills the player's track info fields from a lookup result (blank when there is none)
 * and shows the track info dialog.
 */
final class Audioplayer_1602655307_29ffc0789f_TrackInfoHandler implements TrackInfoListener {
	final Audioplayer_1602655307_29ffc0789f this$0;
	final AudioItem item;

	Audioplayer_1602655307_29ffc0789f_TrackInfoHandler(final Audioplayer_1602655307_29ffc0789f paramAudioplayer, AudioItem currentItem) {
		this$0 = paramAudioplayer;
		item = currentItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this$0.removeDialog(3);
		Audioplayer_1602655307_29ffc0789f.access$5300(this$0);
		this$0.title = item.title;
		// Without a lookup result, artist, album and genre are blanked so values from an earlier
		// track do not remain.
		if (result != null) {
			this$0.artist = result.artist;
			this$0.album = result.album;
			this$0.genre = result.genre;
		}
		else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.notes = "";
		this$0.uri = item.uri;
		Audioplayer_1602655307_29ffc0789f.access$5100(this$0);
		// All fields and infoReady are set before showDialog(2), which comes last.
		this$0.infoReady = true;
		Audioplayer_1602655307_29ffc0789f.access$5500(this$0);
		this$0.showDialog(2);
	}
}
