/*
 * Closes dialog 3 on the activity and shows a toast with the unable_to_get_track_info string.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio187739$19 implements Runnable {
	
	final Audio187739 activity;

	Audio187739$19(Audio187739 audio187739) {
		activity = audio187739;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info,
				1).show();
	}
	
}
