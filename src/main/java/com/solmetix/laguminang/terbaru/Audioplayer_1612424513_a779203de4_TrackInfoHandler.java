/*
 * Listener that turns the tags read for one AudioItem into the owner's info dialog. It closes
 * dialog 3 and clears trackInfoTask and pendingTrackItem. It takes title and description from the
 * item and artist, album and year from the result, then opens dialog 2.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1612424513_a779203de4_TrackInfoHandler
	implements TrackInfoListener
{

	Audioplayer_1612424513_a779203de4_TrackInfoHandler(Audio596556 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// When no track info is available, artist, album and year are cleared to empty strings,
		// so values from an earlier track are never shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blanked on both paths.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// trackInfoReady is set before showDialog(2), so the dialog always finds it true.
		owner.showingTrackInfo = true;
		// The scroll position restarts at 0 for each result.
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

	final Audio596556 owner;
	final AudioItem item;
}
