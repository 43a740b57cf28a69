/*
 * Passes a finished track download and its item to the owning screen's showTrackInfo; on error
 * codes -3 and -1 it keeps the returned html in lastBadHtml, and other codes are ignored.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackLoadCallback implements TrackDownloader.DownloadListener {

	final Audio185941 outer;
	final AudioItem item;

	TrackLoadCallback(final Audio185941 outer, final AudioItem it) {
		super();
		this.outer = outer;
		item = it;
	}

	@Override
	public final void onTrackLoaded(final TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(final String html, final int code) {
		switch (code) {
		case -3:
		case -1:
			// Keep a copy around.
			outer.lastBadHtml = html;
			break;
		}
	}
}
