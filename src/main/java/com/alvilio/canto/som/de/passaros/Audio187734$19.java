/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{

    UnableToGetInfoRunnable(Audio187734 audio187734)
    {
        owner = audio187734;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio187734 owner;
}
