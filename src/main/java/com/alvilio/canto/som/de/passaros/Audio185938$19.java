/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

/**
 * An implementation of {@link java.lang.Runnable}.
 */
final class Audio185938$19 implements java.lang.Runnable {
	
	final Audio185938 audio;
	
	Audio185938$19(Audio185938 audio) {
		this.audio = audio;
	}
	
	@Override 
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
