package com.solmetix.laguminang.terbaru;

final class AudioplayerActivity$18 implements Runnable
{
    final AudioplayerActivity activity;

    final AudioItem item;

    AudioplayerActivity$18(final AudioplayerActivity activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as a lookup that returned no track info. Only location and name come from
        // the item, and every other field is blanked.
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.infoLocation = this.item.location;
        activity.infoArtist = "";
        activity.infoTitle = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoName = this.item.name;
        AudioplayerActivity.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
