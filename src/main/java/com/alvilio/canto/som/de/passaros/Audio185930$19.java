/*
 * Removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio185930$19
    implements Runnable
{

    public void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio185930 owner;

    Audio185930$19(Audio185930 audio185930)
    {
        owner = audio185930;
    }
}
