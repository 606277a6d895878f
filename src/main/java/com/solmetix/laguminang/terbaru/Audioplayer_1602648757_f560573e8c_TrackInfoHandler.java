/*
 * Receives the tags read for one AudioItem and shows them. Dialog 3 is closed and the owner's
 * pending lookup fields are cleared first, then the trackInfo fields are filled and dialog 2 is
 * opened.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602648757_f560573e8c_TrackInfoHandler
	implements TrackInfoListener {

	final Audio596567 audioplayer;
	final AudioItem item;

	Audioplayer_1602648757_f560573e8c_TrackInfoHandler(Audio596567 audioplayer_1, AudioItem audioitem) {
		audioplayer = audioplayer_1;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audioplayer.removeDialog(3);
		audioplayer.trackInfoTask = null;
		audioplayer.pendingTrackInfoItem = null;
		audioplayer.trackInfoTitle = item.title;
		// A null trackinfo still opens dialog 2, with artist, album and year blank. Title and description
		// always come from the item.
		if (trackinfo != null) {
			audioplayer.trackInfoArtist = trackinfo.artist;
			audioplayer.trackInfoAlbum = trackinfo.album;
			audioplayer.trackInfoYear = trackinfo.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		} 
		// The shoutcast field is blanked on both paths; TrackInfo supplies nothing for it here.
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.showingTrackInfo = true;
		// The scroll position is reset to 0 on every result, not kept from an earlier dialog.
		audioplayer.trackInfoScrollY = 0;
		audioplayer.showDialog(2);
	}
}
