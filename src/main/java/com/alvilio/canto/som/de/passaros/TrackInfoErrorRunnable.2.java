/*
 * Removes the activity's dialog 3, then shows a long toast with the unable-to-get-track-info
 * string.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final private Audio185939 activity;
	TrackInfoErrorRunnable(Audio185939 activity) { this.activity = activity; }
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}		
}
