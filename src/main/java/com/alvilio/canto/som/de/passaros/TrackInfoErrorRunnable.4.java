/*
 * On failure to fetch track info, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio185945 audio;

	TrackInfoErrorRunnable(Audio185945 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
