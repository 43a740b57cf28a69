/*
 * Shows the track details for one item when track info arrives. It removes dialog 3, resets the
 * player, fills the details fields from the item and the TrackInfo, then shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

/**
 * An implementation of {@link com.alvilio.canto.som.de.passaros.TrackInfoListener}.
 */
final class Audio185938$17 implements
		com.alvilio.canto.som.de.passaros.TrackInfoListener {
	
	final Audio185938 audio;
	final AudioItem item;
	
	Audio185938$17(Audio185938 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override 
	public final void onTrackInfo(com.alvilio.canto.som.de.passaros.TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		audio.resetAudioPlayer();
		this.audio.detailsTitle = this.item.title;
		// A null TrackInfo still opens the details dialog, with artist, album and year set to
		// empty strings. Title and description always come from the item.
		if (trackInfo != null) {
			this.audio.detailsArtist = trackInfo.artist;
			this.audio.detailsAlbum = trackInfo.album;
			this.audio.detailsYear = trackInfo.year;
		}
		else {
			this.audio.detailsArtist = "";
			this.audio.detailsAlbum = "";
			this.audio.detailsYear = "";
		}
		this.audio.detailsComment  = "";
		this.audio.detailsDescription = this.item.description;
		audio.setSeekState();
		this.audio.showingTrackDetails = true;
		audio.updateDynamicLabels();
		this.audio.showDialog(2);
	}
}
