/*
 * Runnable that shows a track item's own title and description in the owner's dialog 2, after
 * removing dialog 3 and cancelling any pending track-info response, with artist, album, year and
 * shoutcast fields set to empty strings.
 */
package com.alvilio.canto.som.de.passaros;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Audio185946 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.cancelTrackInfoResponse();
		owner.prepareDismissTrackDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
	    owner.updateTrackInfoMenuItem();
		owner.showingTrackInfo = true;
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
