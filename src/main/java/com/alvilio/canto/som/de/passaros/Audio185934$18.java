/*
 * Shows track info when only the item is known: dialog 3 is removed, the fields are reset, and the
 * title and description are copied from the item with the other fields blank. The views are
 * refreshed and dialog 2 is shown.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185934$18 implements Runnable {
	final Audio185934 owner;
	final AudioItem item;
	Audio185934$18(Audio185934 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio185934.resetTrackInfo(owner);
		// Runs before the fields are assigned, so it sees the reset state and showingTrackInfo
		// still unset.
		Audio185934.updateSeekBar(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio185934.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
