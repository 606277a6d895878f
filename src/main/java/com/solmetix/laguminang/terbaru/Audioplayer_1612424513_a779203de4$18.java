package com.solmetix.laguminang.terbaru;

final class Audioplayer_1612424513_a779203de4$18
	implements Runnable
{

	Audioplayer_1612424513_a779203de4$18(Audioplayer_1612424513_a779203de4 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	/**
	 * This fills the info fields the same way as $17 does when trackinfo is null: title and path
	 * only, everything else empty.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1612424513_a779203de4.access$5300(owner);
		Audioplayer_1612424513_a779203de4.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1612424513_a779203de4.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

	final Audioplayer_1612424513_a779203de4 owner;
	final AudioItem item;
}
