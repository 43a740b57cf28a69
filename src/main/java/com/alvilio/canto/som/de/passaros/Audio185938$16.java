/*
 * Passes one AudioItem's download callbacks to an Audio185938 instance. A finished download hands
 * its TrackResult to determineTrackDetailsHasFinished, and certain status codes store the URL as
 * the track info message.
 */
package com.alvilio.canto.som.de.passaros;

/**
 * An implementation of {@link com.alvilio.canto.som.de.passaros.RemoteInfoTask.DownloadListener}.
 */
final class Audio185938$16 implements
		com.alvilio.canto.som.de.passaros.RemoteInfoTask.DownloadListener {
	final Audio185938 audio;
	final com.alvilio.canto.som.de.passaros.AudioItem item;
	
	Audio185938$16(Audio185938 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadFinished(
			com.alvilio.canto.som.de.passaros.TrackResult trackResult) {
		this.audio.determineTrackDetailsHasFinished(item, trackResult);
	}
	
	@Override
	public final void onDownloadStatus(String remoteDataUrl, int totalBytes) {
		// Only -3 and -1 copy remoteDataUrl into trackInfoMessage; every other value is ignored.
		switch (totalBytes) {
			case -3:
			case -1:
				this.audio.trackInfoMessage = remoteDataUrl;
				break;
			default:
				break;
		}
	}
}
