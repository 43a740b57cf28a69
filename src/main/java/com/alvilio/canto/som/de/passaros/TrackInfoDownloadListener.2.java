/*
 * Download listener that passes the AudioItem and its TrackResult to Audio185947.access$3000.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
	final Audio185947 this$0;
	final AudioItem item;

	TrackInfoDownloadListener(Audio185947 audio185947, AudioItem item) {
		this$0 = audio185947;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audio185947.access$3000(this$0, item, result);
	}

	@Override
	public final void onError(String errorString, int errorCode) {
		// Only codes -1 and -3 store their message in lastStatusHtml; other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this$0.lastStatusHtml = errorString;
			break;

		default:
			break;
		}
	}
}
