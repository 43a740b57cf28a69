/*
 * Shows the item's title and description in dialog 2 with artist, album, year and shoutcast left
 * blank, after removing dialog 3, clearing old info and updating the seek bar.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackLoadedRunnable implements Runnable {

	final Audio185941 outer;
	final AudioItem item;

	TrackLoadedRunnable(final Audio185941 outer, final AudioItem it) {
		super();
		this.outer = outer;
		item = it;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.updateSeekBar();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
