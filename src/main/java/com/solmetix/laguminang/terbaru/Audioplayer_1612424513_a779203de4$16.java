package com.solmetix.laguminang.terbaru;

final class Audioplayer_1612424513_a779203de4$16
	implements Callbacks.TrackLookupListener
{

	Audioplayer_1612424513_a779203de4$16(Audioplayer_1612424513_a779203de4 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackFound(TrackInfo2 trackinfo2)
	{
		Audioplayer_1612424513_a779203de4.access$3300(owner, item, trackinfo2);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 store the message on the owner. Other codes are ignored.
		if(code == -3 || code == -1)
		{
			owner.lookupMessage = message;
		}
	}

	final Audioplayer_1612424513_a779203de4 owner;
	final AudioItem item;
}
