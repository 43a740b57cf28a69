/*
 * Refills the activity's track info fields for one audio item and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item. Artist, album and year come from
 * info, or become empty strings when info is null; shoutcast is always cleared.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185942$17 implements TrackInfoListener {

	final Audio185942 activity;
	final AudioItem audioItem;

	Audio185942$17(Audio185942 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		Audio185942.resetTrackInfo(activity);
		activity.trackInfoTitle = audioItem.title;
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio185942.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Called after showingTrackInfo is set to true, unlike Audio185942$18, which calls it
		// right after the reset.
		Audio185942.updateTrackInfoState(activity);
		activity.showDialog(2);
	}
}
