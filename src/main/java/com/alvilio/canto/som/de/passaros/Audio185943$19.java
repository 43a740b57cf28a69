package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched; it removes dialog 3 and shows a long toast instead.
 */
final class Audio185943$19
	implements Runnable
{
		final Audio185943 audio;

	Audio185943$19( Audio185943 audio )
	{this.audio = audio;}	// this()

		@Override
		public final void run()
		{
			// hide the progress dialog before showing the error message
			this.audio.removeDialog( 3 );
			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText( this.audio, R.string.unable_to_get_track_info, 1 ).show();
		}	// run()
}
