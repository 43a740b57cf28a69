/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

// Referenced classes of package com.alvilio.canto.som.de.passaros:
//            Audio187737, R

final class Audio187737$19
    implements Runnable
{

    final Audio187737 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio187737$19(Audio187737 owner)
    {
        this.owner = owner;
    }
}
