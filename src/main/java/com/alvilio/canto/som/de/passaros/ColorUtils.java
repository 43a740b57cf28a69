package com.alvilio.canto.som.de.passaros;

import android.content.Context;

/** The screens' theme colour, and the app's name for their texts. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The theme's colorPrimary; -1 (the screens' "unset") when the theme has none. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getColorAttr(context, R.attr.colorPrimary);
    }

    /**
     * The label the "listening to" text names when no track is current: the app's name. The
     * colour does not change the label.
     */
    public static String getAppName(Context context, int themeColor) {
        // loadLabel falls back to the package name when the application declares no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
