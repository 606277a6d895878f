/*
 * Reads colours and resource ids from a context's theme attributes, and derives a half-transparent
 * secondary colour from a primary one.
 */
package com.solmetix.laguminang.terbaru;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes from a context's theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme refers to, or 0 when it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false here, so a reference stays a reference and data holds its resource
        // id; a literal value or an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context under the given theme. */
    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (textColorPrimary). */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** A secondary colour for the primary one: the same colour, half transparent. */
    public static int getSecondaryTextColor(Context context, int primary) {
        // Only alpha is halved by integer division: opaque 0xFF becomes 0x7F, and a colour already
        // at alpha 1 becomes fully transparent.
        return Color.argb(Color.alpha(primary) / 2, Color.red(primary), Color.green(primary), Color.blue(primary));
    }

    /** The colour of a theme attribute, following a colour-state-list reference to its default. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An attribute the theme does not define falls back to black instead of failing.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        // With resolveRefs true, a plain colour arrives as one of the colour int types and its
        // data is the ARGB value itself.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the resolved value is taken as a colour state list resource, and its default
        // colour is used.
        return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
    }
}
