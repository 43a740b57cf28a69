// Stand-in for the ad service that the screens call: the real ad network is not part of this
// build, so no ad is requested or shown and the ad container stays empty.
package com.alvilio.canto.som.de.passaros;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
