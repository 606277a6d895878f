package com.solmetix.laguminang.terbaru;

/**
 * Shows the track info dialog with only the item's title and description filled in.
 */
final class Audioplayer_1602655307_29ffc0789f_DelayedTrackInfoTask implements Runnable {
	final Audio596549 owner;
	final AudioItem item;

	Audioplayer_1602655307_29ffc0789f_DelayedTrackInfoTask(final Audio596549 owner, AudioItem currentItem) {
		this.owner = owner;
		item = currentItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoScrollY = 0;
		// Only the title and description come from the item. The other fields are cleared so nothing from
		// a previous track remains.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
