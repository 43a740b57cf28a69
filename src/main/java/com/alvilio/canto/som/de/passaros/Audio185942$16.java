/*
 * Download listener for one activity and audio item: a track result opens the track info dialog,
 * and for result codes -3 and -1 the html is kept in lastBadHtml.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185942$16 implements RemoteInfoTask.DownloadListener {

	final Audio185942 activity;
	final AudioItem audioItem;

	Audio185942$16(Audio185942 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackResult(TrackResult result) {
		activity.showTrackInfoDialog(audioItem, result);
	}

	@Override
	public void onDownloadResult(String html, int httpResult) {
		switch(httpResult) {
		case -3: case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
