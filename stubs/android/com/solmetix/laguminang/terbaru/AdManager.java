package com.solmetix.laguminang.terbaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which can't be had here: it loads no ad and shows nothing, so the
 * screens run as they would with no ad to show.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into the container; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads after the screen returns; there are none. */
    public static void resume() {
    }
}
