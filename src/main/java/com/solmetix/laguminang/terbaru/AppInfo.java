/*
 * Looks up the app's display name, preferring the label's string resource.
 */
package com.solmetix.laguminang.terbaru;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        // A positive id is read as a string resource. 0, which labelRes gives for a literal label,
        // falls back to the package manager's label.
        return nameId > 0 ? context.getString(nameId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
