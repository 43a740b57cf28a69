/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched, using the owner as the Context.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Audio185946 owner) {
		this.owner = owner;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		owner.removeDialog(3);
		/*
		 * Display error message.
		 */
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/*
	 * The parent player.
	 */
	final Audio185946 owner;
}
