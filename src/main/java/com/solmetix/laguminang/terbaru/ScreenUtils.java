/*
 * Each call reads the current resources, so results follow rotation and configuration changes.
 */
package com.solmetix.laguminang.terbaru;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen orientation and size, from the context's configuration and display metrics.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen width in pixels as it is in portrait orientation: the shorter side.
     */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum ignores the current orientation: 1920x1080 in landscape still gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
