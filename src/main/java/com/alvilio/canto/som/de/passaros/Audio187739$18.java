/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking the
 * other fields. It follows the steps of the TrackInfo listener with a null result, except that
 * access$5200 runs before the fields are set.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio187739$18 implements Runnable {
	final AudioItem item;
	final Audio187739 activity;

	Audio187739$18(Audio187739 audio187739, AudioItem audioitem) {
		activity = audio187739;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio187739.access$5000(activity);
		Audio187739.access$5200(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio187739.access$4800(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
