package com.alvilio.canto.som.de.passaros;

import android.content.Context;

/** The screens' theme colour and the label that stands for it in texts. */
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
    public static String getThemeColor(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
