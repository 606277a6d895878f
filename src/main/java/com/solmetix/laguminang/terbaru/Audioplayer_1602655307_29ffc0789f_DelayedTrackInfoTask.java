package com.solmetix.laguminang.terbaru;

/**
 * Shows the track info dialog with only the item's title and description filled in.
 */
final class Audioplayer_1602655307_29ffc0789f_DelayedTrackInfoTask implements Runnable {
	final Audio596549 this$0;
	final AudioItem item;

	Audioplayer_1602655307_29ffc0789f_DelayedTrackInfoTask(final Audio596549 paramAudioplayer, AudioItem currentItem) {
		this$0 = paramAudioplayer;
		item = currentItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoScrollY = 0;
		// Only the title and description come from the item. The other fields are cleared so nothing from
		// a previous track remains.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
