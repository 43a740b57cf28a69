/*
 * Listener that fills the Audio185947 track-info fields from the AudioItem and a TrackInfo result,
 * then shows dialog 2 after removing dialog 3.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio185947 this$0;
	final AudioItem item;

	TrackInfoLoadedListener(Audio185947 audio185947, AudioItem item) {
		this$0 = audio185947;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio185947.access$5000(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio185947.access$4800(this$0);
        this$0.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, access$5200 is called after the fields are set, just
        // before the dialog is shown.
        Audio185947.access$5200(this$0);
        this$0.showDialog(2);
	}
}
