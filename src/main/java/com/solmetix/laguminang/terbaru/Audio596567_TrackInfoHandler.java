/*
 * Listener for a tag read tied to one Audio596567 item. It ends the pending lookup by clearing
 * trackInfoTask and pendingTrackInfoItem. It takes title and description from the item and artist,
 * album and year from the result, blanks the Shoutcast field and opens dialog 2.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596567_TrackInfoHandler
    implements TrackInfoListener
{

    final Audio596567 audio;
    final AudioItem item;

    Audio596567_TrackInfoHandler(Audio596567 inAudio, AudioItem inItem)
    {
        super();
        audio = inAudio;
        item = inItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null info clears artist, album and year, so none keeps a previous track's value.
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        // The scroll reset and the flag both come before showDialog(2), so the dialog opens at the
        // top.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
