/*
 * Runnable for an Audio185947 instance that removes dialog 3, fills the track-info fields from the
 * AudioItem's title and description, and shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio185947 this$0;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio185947 audio185947, AudioItem item) {
		this$0 = audio185947;
		this.item = item;
	}

	@Override
	public final void run() {
        this$0.removeDialog(3);
        Audio185947.access$5000(this$0);
        Audio185947.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        // With no lookup result, artist, album, year and shoutcast are set to empty so values from
        // an earlier track aren't shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio185947.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
