package com.solmetix.laguminang.terbaru;

/**
 * Lookup callback bound to one item; a found track is handed back to the activity together with
 * that item.
 */
final class Audio596022_TrackLookupHandler implements Callbacks.TrackLookupListener {
    final Audio596022 audio;
    final AudioItem inb;

    Audio596022_TrackLookupHandler(Audio596022 audio, AudioItem inb) {
        this.audio = audio;
        this.inb = inb;
    }

    @Override
    public final void onTrackFound(TrackInfo2 trackInfo2) {
        audio.showTrackInfo(inb, trackInfo2);
    }

    @Override
    public final void onError(String html, int exception) {
        audio.runOnUiThread(new Audio596022_TrackInfoErrorTask(audio));
        // Only codes -3 and -1 keep the returned HTML; other failures leave lastBadHtml as it was.
        if ((exception == -3) || (exception == -1))
            audio.lastBadHtml = html;
    }
}
