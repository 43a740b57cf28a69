/*
 * Opens the details dialog for one item without track info, leaving artist, album, year and
 * comment empty.
 */
package com.alvilio.canto.som.de.passaros;

/**
 * An implementation of {@link Runnable}.
 */
final class Audio185938$18 implements java.lang.Runnable {
	
	final Audio185938 audio;
	final AudioItem item;
	
	Audio185938$18(Audio185938 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override 
	public final void run() {
		this.audio.removeDialog(3);
		audio.resetAudioPlayer();
		// Labels are updated here before showingTrackDetails is set, so that update runs with the
		// previous flag value.
		audio.updateDynamicLabels();
		this.audio.detailsTitle = this.item.title;
		this.audio.detailsArtist = "";
		this.audio.detailsAlbum = "";
		this.audio.detailsYear = "";
		this.audio.detailsComment  = "";
		this.audio.detailsDescription = this.item.description;
		audio.setSeekState();
		this.audio.showingTrackDetails = true;
		this.audio.showDialog(2);
	}
}
