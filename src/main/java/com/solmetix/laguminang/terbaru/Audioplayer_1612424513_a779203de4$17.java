package com.solmetix.laguminang.terbaru;

final class Audioplayer_1612424513_a779203de4$17
	implements TrackInfoListener
{

	Audioplayer_1612424513_a779203de4$17(Audioplayer_1612424513_a779203de4 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// When no track info is available, artist, album and genre are cleared to empty strings,
		// so values from an earlier track are never shown.
		owner.removeDialog(3);
		Audioplayer_1612424513_a779203de4.access$5300(owner);
		owner.infoTitle = item.title;
		if(trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1612424513_a779203de4.access$5100(owner);
		// trackInfoReady is set before showDialog(2), so the dialog always finds it true.
		owner.trackInfoReady = true;
		Audioplayer_1612424513_a779203de4.access$5500(owner);
		owner.showDialog(2);
	}

	final Audioplayer_1612424513_a779203de4 owner;
	final AudioItem item;
}
