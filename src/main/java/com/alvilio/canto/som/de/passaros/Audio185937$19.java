/*
 * Runnable that removes dialog 3 and tells the user that track info could not be retrieved.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio185937$19 implements Runnable {
    final Audio185937 this$0;

    Audio185937$19(Audio185937 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
