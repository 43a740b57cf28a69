/*
 * Listener that, once track info loads, removes the owner's dialog 3, cancels the pending
 * track-info response, fills the owner's track-info fields from the item and the loaded TrackInfo,
 * and then shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoCallback implements TrackInfoListener {

	TrackInfoCallback(Audio185946 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * Called on success.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.cancelTrackInfoResponse();

		owner.trackInfoTitle = item.title;

		// A null TrackInfo still shows the dialog, with artist, album and year set to empty
		// strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
	    owner.updateTrackInfoMenuItem();
		owner.showingTrackInfo = true;
		owner.prepareDismissTrackDialog();
		owner.showDialog(2);
	}

	/*
	 * The track item whose info to get and show.
	 */
	final AudioItem item;
	/*
	 * The parent player.
	 */
	final Audio185946 owner;
}
