/*
 * Runnable that removes the owner's dialog with id 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio185933$19 implements Runnable
{
final Audio185933 owner;

Audio185933$19(Audio185933 audio185933)
{
	this.owner = audio185933;

}

@Override
public final void run()
{
	this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
