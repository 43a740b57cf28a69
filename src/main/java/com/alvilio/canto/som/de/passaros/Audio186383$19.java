/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio186383$19
	implements Runnable
{
Audio186383$19(Audio186383 paramAudio)
{
	owner=paramAudio;
}

@Override
public final void run(){
	owner.removeDialog(3);
	Toast.makeText(owner,R.string.unable_to_get_track_info,1).show();
}

final Audio186383 owner;
}
