/*
 * Runnable that opens Audio596567's info dialog for an item with no tag data, after dismissing
 * dialog 3 and clearing trackInfoTask and pendingTrackInfoItem.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596567_ShowTrackInfoTask
    implements Runnable
{

    final Audio596567 audio;
    final AudioItem item;

    Audio596567_ShowTrackInfoTask(Audio596567 inAudio, AudioItem inItem)
    {
        super();
        audio = inAudio;
        item = inItem;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info. It follows the same steps as Audio596567_TrackInfoHandler,
        // but the scroll position is reset before the fields are set, and artist, album and year
        // are always empty.
        audio.removeDialog(3);
        // Cleared so no lookup is recorded as pending once the dialog is open.
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field is set before this flag and showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
