/*
 * Removes dialog 3 and shows a long toast telling the user that the track info could not be
 * fetched.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio185934$19 implements Runnable {

	final Audio185934 owner;

	Audio185934$19(Audio185934 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
