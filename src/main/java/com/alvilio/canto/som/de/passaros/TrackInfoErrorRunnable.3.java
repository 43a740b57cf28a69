/*
 * Closes dialog 3 on the owning screen and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio185941 outer;

	TrackInfoErrorRunnable(final Audio185941 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
