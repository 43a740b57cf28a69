/*
 * When track info finishes loading, takes the title and description from the item and the artist,
 * album and year from the loaded info, then binds them, starts updates and shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final private Audio185939 activity;
	final private AudioItem item;
	TrackInfoLoadedListener(Audio185939 activity, AudioItem item) { this.activity = activity; this.item = item; }
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio185939.clearTrackInfoLoading(activity);
		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of failing when the fields are
		// read.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";						
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio185939.bindTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio185939.startTrackInfoUpdates(activity);
		activity.showDialog(2);
	}
}
