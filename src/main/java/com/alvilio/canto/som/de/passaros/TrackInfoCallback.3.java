/*
 * Receives track metadata for one AudioItem and fills the activity's track-info fields. The title
 * and description come from the item, while the artist, album and year come from the TrackInfo.
 * The fields are filled before the dialog is prepared and shown.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio195867 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio195867 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with the artist, album and year set to empty
		// strings.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
