/*
 * Shows the track info dialog for an audio item without looked-up details: artist, album, year and
 * shoutcast are blanked.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185942$18 implements Runnable {

	final Audio185942 activity;
	final AudioItem audioItem;

	Audio185942$18(Audio185942 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Audio185942.resetTrackInfo(activity);
		// Called before showingTrackInfo is set to true here.
		Audio185942.updateTrackInfoState(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio185942.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
