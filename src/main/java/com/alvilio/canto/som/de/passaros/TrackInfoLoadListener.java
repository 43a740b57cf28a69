/*
 * Copies loaded artist, album and year for one item into the activity, with the item's own title
 * and description, then shows dialog 2 in place of dialog 3.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio185945 audio;
	final AudioItem item;

	TrackInfoLoadListener(Audio185945 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    audio.removeDialog(3);

    audio.releaseLockIfLocked();
    audio.trackInfoTitle = item.title;
    // A null trackInfo leaves the same blank fields as FallbackTrackInfoRunnable.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.applyTextViewStyleToTrackInfo();

    audio.showingTrackInfo = true;
    // The wifi lock is acquired only after showingTrackInfo is set, just before the dialog is
    // shown.
    audio.acquireWifiLock();

    audio.showDialog(2);
	}
}
