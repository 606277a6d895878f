/*
 * Runnable that ends any pending lookup on Audio596556 by clearing trackInfoTask and
 * pendingTrackItem, then opens dialog 2 for the item without tag data.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596556_ShowTrackInfoTask implements Runnable
{
    final AudioItem   item;
    final Audio596556 owner;

    Audio596556_ShowTrackInfoTask(final Audio596556 audio, final AudioItem audioitem)
    {
        owner = audio;
        item  = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3); owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        // Reset to 0, so the dialog opens at the top whatever an earlier item left.
        owner.trackInfoScrollY = 0;

        // This shows only the item's own title and description, with every other field blank.
        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        // Set only after every field above, just before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
