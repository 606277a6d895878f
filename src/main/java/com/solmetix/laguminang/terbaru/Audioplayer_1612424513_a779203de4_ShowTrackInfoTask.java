/*
 * Runnable that opens the info dialog on an Audio596556 owner for one AudioItem with no tags.
 * Dialog 3 is closed, trackInfoTask and pendingTrackItem are cleared, the fields are filled from
 * the item, and showDialog(2) is called last.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1612424513_a779203de4_ShowTrackInfoTask
	implements Runnable
{

	Audioplayer_1612424513_a779203de4_ShowTrackInfoTask(Audio596556 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	/**
	 * This fills the info fields the same way as the TrackInfoHandler does when trackinfo is null: title and description
	 * only, everything else empty.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio596556 owner;
	final AudioItem item;
}
