/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo lookup, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio187739$17 implements TrackInfoListener {
	
	final AudioItem item;
	final Audio187739 activity;

	Audio187739$17(Audio187739 audio187739, AudioItem audioitem) {
		activity = audio187739;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio187739.access$5000(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so values from
		// an earlier item do not remain.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio187739.access$4800(activity);
		activity.showingTrackInfo = true;
		Audio187739.access$5200(activity);
		activity.showDialog(2);
	}
}
