/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info, using the
 * Audio185947 instance as context.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio185947 this$0;

	TrackInfoErrorRunnable(Audio185947 audio185947) {
		this$0 = audio185947;
	}

	@Override
	public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
