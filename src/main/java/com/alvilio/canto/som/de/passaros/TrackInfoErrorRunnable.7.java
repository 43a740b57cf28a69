/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio195867 activity;
	
	TrackInfoErrorRunnable(Audio195867 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
