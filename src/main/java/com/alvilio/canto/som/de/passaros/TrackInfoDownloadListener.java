/*
 * Passes a finished download's track result for one item to the activity's track-info display, and
 * stores the bad HTML only for track types -3 and -1.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
	final private Audio185939 activity;
	final private AudioItem item;
	TrackInfoDownloadListener(Audio185939 activity, AudioItem item) { this.activity = activity; this.item = item; }
	@Override public final void onTrackResult(TrackResult result) {			
		activity.showTrackInfo(item, result);
	}
	@Override public final void onError(String badHTML, int trackType) {
		// Other track types discard the HTML, so lastBadHtml keeps its earlier value.
		switch(trackType) {
		case -3:
		case -1:
			activity.lastBadHtml = badHTML;
			break;
		default:
			break;
		}
	}	
}
