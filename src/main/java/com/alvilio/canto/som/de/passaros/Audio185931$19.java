/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio185931$19 implements Runnable {
    final Audio185931 owner;

    Audio185931$19(Audio185931 outer) {
        owner = outer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
