package com.solmetix.laguminang.terbaru;

final class AudioplayerActivity$17 implements TrackInfoListener
{
    final AudioplayerActivity activity;

    final AudioItem item;

    AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        // The dialog fields are always refilled from this item. Null track info blanks artist,
        // title and album, so values from an earlier item are not shown.
        activity.infoLocation = this.item.location;
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoTitle = trackInfo.title;
            activity.infoAlbum = trackInfo.album;
        } else
        {
            activity.infoArtist = "";
            activity.infoTitle = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoName = this.item.name;
        AudioplayerActivity.access$5100(activity);
        // Set before showDialog(2), so the dialog is built with the fields just filled in.
        activity.trackInfoReady = true;
        AudioplayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
}
