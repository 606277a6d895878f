/*
 * Runs on the Audio596556 activity's UI thread and shows dialog 2 for one item without a lookup
 * result. It first removes dialog 3 and clears trackInfoTask and pendingTrackItem, so no lookup
 * looks pending. It then resets the scroll position to 0 and sets showingTrackInfo before calling
 * showDialog(2).
 */
package com.solmetix.laguminang.terbaru;

final class AudioplayerActivity_ShowTrackInfoTask implements Runnable
{
    final Audio596556 activity;

    final AudioItem item;

    AudioplayerActivity_ShowTrackInfoTask(final Audio596556 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as a lookup that returned no track info. Only title and description come from
        // the item, and every other field is blanked.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
