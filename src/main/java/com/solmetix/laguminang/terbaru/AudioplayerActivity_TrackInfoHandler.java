/*
 * Receives the result of a track-info lookup for one item on an Audio596556 activity. It removes
 * dialog 3 and clears trackInfoTask and pendingTrackItem, so the lookup no longer counts as
 * running. It then fills the dialog fields and opens dialog 2. Title and description always come
 * from the item. Artist, year and album come from the result when there is one and are blank when
 * there is not.
 */
package com.solmetix.laguminang.terbaru;

final class AudioplayerActivity_TrackInfoHandler implements TrackInfoListener
{
    final Audio596556 activity;

    final AudioItem item;

    AudioplayerActivity_TrackInfoHandler(final Audio596556 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        // The dialog fields are always refilled from this item. Null track info blanks artist,
        // title and album, so values from an earlier item are not shown.
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoYear = trackInfo.year;
            activity.trackInfoAlbum = trackInfo.album;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoAlbum = "";
        }
        // The shoutcast field is always blank on this path, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Set before showDialog(2), so the dialog is built with the fields just filled in.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
