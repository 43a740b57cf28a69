/*
 * Receives track details for one item and shows them on the owning Audio185941 screen: it removes
 * dialog 3, fills the outer track-info fields and opens dialog 2. With null info, artist, album
 * and year are blanked; title and description come from the item in both branches.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio185941 outer;
	final AudioItem item;

	TrackInfoCallback(final Audio185941 outer, final AudioItem it) {
		super();
		this.outer = outer;
		item = it;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		outer.removeDialog(3);
		if (info != null) {
			outer.clearTrackInfo();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfo();
			outer.showingTrackInfo = true;
			outer.updateSeekBar();
			outer.showDialog(2);
		} else {
			outer.clearTrackInfo();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfo();
			outer.showingTrackInfo = true;
			outer.updateSeekBar();
			outer.showDialog(2);
		}
	}
}
