/*
 * Fills the owner's track-info fields from the item and the received TrackInfo, then refreshes the
 * views and the seek bar and shows dialog 2 after removing dialog 3.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185934$17 implements TrackInfoListener {
	final Audio185934 owner;
	final AudioItem item;
	Audio185934$17(Audio185934 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		// Reset runs first, so every field assigned below overwrites the reset value.
		Audio185934.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year blank rather than null.
		if(ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio185934.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio185934.updateSeekBar(owner);
		owner.showDialog(2);
	}
}
