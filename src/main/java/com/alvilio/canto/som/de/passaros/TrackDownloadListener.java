/*
 * Listens to one RemoteInfoTask download for a fixed AudioItem. It passes a result to
 * showTrackInfo with that item, and keeps the response text as lastBadHtml only for codes -3 and
 * -1.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackDownloadListener implements RemoteInfoTask.DownloadListener {
	final Audio185945 audio;
	final AudioItem item;

	TrackDownloadListener(Audio185945 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// Remember the response text for these response codes.
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
