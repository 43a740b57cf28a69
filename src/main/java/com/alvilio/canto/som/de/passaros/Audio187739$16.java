/*
 * Receives a remote info download result for one AudioItem on behalf of an Audio187739 activity:
 * success passes the item and TrackResult to access$3000, and failure only stores response text.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio187739$16 implements RemoteInfoTask.DownloadListener {
	final AudioItem item;
	final Audio187739 activity;

	Audio187739$16(Audio187739 audio187739, AudioItem audioitem) {
		activity = audio187739;
		item = audioitem;
	}

	@Override
	public final void onInfoDownloaded(TrackResult trackresult) {
		Audio187739.access$3000(activity, item, trackresult);
	}

	@Override
	public final void onDownloadFailed(String s, int i) {

		// keep the response text for failure codes -1 and -3
		switch (i) {
		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		default : break;
		}
	}
	
}
