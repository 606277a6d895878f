/*
 * Hands a stream status lookup for one AudioItem back to an Audio596556 owner. A found status goes
 * to showTrackInfo with the captured item, and errors may leave a message in lastBadHtml.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1612424513_a779203de4_TrackLookupHandler
	implements Callbacks.TrackLookupListener
{

	Audioplayer_1612424513_a779203de4_TrackLookupHandler(Audio596556 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackFound(StreamStatus status)
	{
		owner.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message on the owner. Other codes are ignored.
		if(code == -3 || code == -1)
		{
			owner.lastBadHtml = message;
		}
	}

	final Audio596556 owner;
	final AudioItem item;
}
