/*
 * Runnable for a track that has only its AudioItem data: it shows the item's title and
 * description, leaves the artist, album, year and Shoutcast fields blank, and then switches the
 * activity from dialog 3 to dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio195867 activity;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio195867 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
