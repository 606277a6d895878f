package com.solmetix.laguminang.terbaru;

/**
 * Shows the track info dialog with only the item's title and uri filled in.
 */
final class Audioplayer_1602655307_29ffc0789f_DelayedTrackInfoTask implements Runnable {
	final Audioplayer_1602655307_29ffc0789f this$0;
	final AudioItem item;

	Audioplayer_1602655307_29ffc0789f_DelayedTrackInfoTask(final Audioplayer_1602655307_29ffc0789f paramAudioplayer, AudioItem currentItem) {
		this$0 = paramAudioplayer;
		item = currentItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1602655307_29ffc0789f.access$5300(this$0);
		Audioplayer_1602655307_29ffc0789f.access$5500(this$0);
		// Only the title and uri come from the item. The other fields are cleared so nothing from
		// a previous track remains.
		this$0.title = item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.notes = "";
		this$0.uri = item.uri;
		Audioplayer_1602655307_29ffc0789f.access$5100(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
