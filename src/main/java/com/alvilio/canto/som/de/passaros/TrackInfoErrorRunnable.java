/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

	final Audio185936 audio;
	
	TrackInfoErrorRunnable(Audio185936 context)
	{
		audio = context;
	}
	
	@Override
    public final void run()
    {
	    audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
