/*
 * Fills the track info fields of the Audio185945 activity from the item's own title and
 * description only, blanking artist, album, year and shoutcast text. It then swaps dialog 3 for
 * dialog 2 after resetting the locks.
 */
package com.alvilio.canto.som.de.passaros;

final class FallbackTrackInfoRunnable implements Runnable {
	final Audio185945 audio;
	final AudioItem item;

	FallbackTrackInfoRunnable(Audio185945 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
    audio.removeDialog(3);

    audio.releaseLockIfLocked();
		audio.acquireWifiLock();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.applyTextViewStyleToTrackInfo();

    audio.showingTrackInfo = true;
    audio.showDialog(2);
	}
}
