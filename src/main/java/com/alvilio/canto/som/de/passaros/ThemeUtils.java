package com.alvilio.canto.som.de.passaros;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Resolves theme attributes to resources and colours (toolbar text and icon tints). */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the attribute points to in the context's theme, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; 0 means the
        // attribute is not set in this theme.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme built from the given style (the toolbar theme). */
    public static Resources.Theme getToolbarTheme(Context context, int themeResId) {
        // A new theme, so applying the style leaves the context's own theme unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, or translucent white. */
    public static int getToolbarColor(Resources.Theme theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The theme's secondary (inactive) text colour, or the given colour at half its alpha. */
    public static int getToolbarColor(Resources.Theme theme, int textColor) {
        // Halves only the alpha byte and keeps the RGB: 0xdfffffff gives 0x6fffffff. The unsigned
        // shift keeps a high alpha from turning negative.
        int dimmed = (((textColor >>> 24) / 2) << 24) | (textColor & 0xffffff);
        return resolveColor(theme, android.R.attr.textColorSecondary, dimmed);
    }

    /** The colour the attribute names in the context's theme, or -1. */
    public static int getColorAttr(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, -1);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A colour literal resolves straight to its ARGB value in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            try {
                // Otherwise the attribute names a resource, such as a colour state list, and its
                // default colour is used.
                return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
            } catch (Resources.NotFoundException e) {
                return fallback;
            }
        }
        return fallback;
    }
}
