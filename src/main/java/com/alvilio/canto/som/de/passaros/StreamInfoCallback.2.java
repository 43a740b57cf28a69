/*
 * Stream-info lookup callback for one AudioItem. A result is passed to the activity's
 * showTrackInfo. Error codes -3 and -1 store the failing URL in lastBadHtml, and all other codes
 * are ignored.
 */
package com.alvilio.canto.som.de.passaros;

final class StreamInfoCallback implements StreamInfoLoader.StreamInfoCallbackInterface {
	final Audio195867 activity;
	final AudioItem item;
	
	StreamInfoCallback(Audio195867 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
		}
	}
}
