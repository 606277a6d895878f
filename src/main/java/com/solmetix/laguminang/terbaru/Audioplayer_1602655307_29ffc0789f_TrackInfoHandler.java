package com.solmetix.laguminang.terbaru;

/**
 * Fills the player's track info fields from a lookup result (blank when there is none)
 * and shows the track info dialog.
 */
final class Audioplayer_1602655307_29ffc0789f_TrackInfoHandler implements TrackInfoListener {
	final Audio596549 this$0;
	final AudioItem item;

	Audioplayer_1602655307_29ffc0789f_TrackInfoHandler(final Audio596549 paramAudioplayer, AudioItem currentItem) {
		this$0 = paramAudioplayer;
		item = currentItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		// Without a lookup result, artist, album and year are blanked so values from an earlier
		// track do not remain.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// All fields and showingTrackInfo are set before showDialog(2), which comes last.
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
