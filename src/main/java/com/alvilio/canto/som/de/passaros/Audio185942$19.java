/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio185942$19 implements Runnable {

	final Audio185942 activity;

	Audio185942$19(Audio185942 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
