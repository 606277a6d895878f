/*
 * Runnable that opens the owner's info dialog for one AudioItem with no looked-up tags. It closes
 * dialog 3, clears trackInfoTask and pendingTrackInfoItem, takes title and description from the
 * item, blanks the other fields and calls showDialog(2) last.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602648757_f560573e8c_ShowTrackInfoTask
	implements Runnable {

	final Audio596567 audioplayer;
	final AudioItem item;

	Audioplayer_1602648757_f560573e8c_ShowTrackInfoTask(Audio596567 audioplayer_1, AudioItem audioitem) {
		audioplayer = audioplayer_1;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.trackInfoTask = null;
		audioplayer.pendingTrackInfoItem = null;
		audioplayer.trackInfoScrollY = 0;
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}

}
