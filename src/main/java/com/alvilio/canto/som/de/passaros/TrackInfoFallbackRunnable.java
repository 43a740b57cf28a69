/*
 * Shows dialog 2 for one item using only the item's own title and description, after clearing the
 * loading state and starting track-info updates.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoFallbackRunnable implements Runnable {
	final private Audio185939 activity;
	final private AudioItem item;
	TrackInfoFallbackRunnable(Audio185939 activity, AudioItem item) { this.activity = activity; this.item = item; }
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio185939.clearTrackInfoLoading(activity);
		Audio185939.startTrackInfoUpdates(activity);
		activity.trackInfoTitle = item.title;
		// Empty strings overwrite whatever an earlier track left in artist, album, year and
		// shoutcast.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio185939.bindTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
