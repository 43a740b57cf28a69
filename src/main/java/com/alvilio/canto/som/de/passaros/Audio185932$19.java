/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio185932$19 implements Runnable
{
    final Audio185932 outer;

    Audio185932$19(Audio185932 audio185932)
    {
        super();
        outer = audio185932;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
