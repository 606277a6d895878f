package com.solmetix.laguminang.terbaru;

/**
 * Fills the player's track info fields from a lookup result (blank when there is none)
 * and shows the track info dialog.
 */
final class Audioplayer_1602655307_29ffc0789f_TrackInfoHandler implements TrackInfoListener {
	final Audio596549 owner;
	final AudioItem item;

	Audioplayer_1602655307_29ffc0789f_TrackInfoHandler(final Audio596549 owner, AudioItem currentItem) {
		this.owner = owner;
		item = currentItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Without a lookup result, artist, album and year are blanked so values from an earlier
		// track do not remain.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields and showingTrackInfo are set before showDialog(2), which comes last.
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
