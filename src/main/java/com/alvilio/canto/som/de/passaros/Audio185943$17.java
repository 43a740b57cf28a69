package com.alvilio.canto.som.de.passaros;

/**
 * Fills the track info fields from the lookup, or blanks them when no info comes back, and then
 * shows the info dialog.
 */
final class Audio185943$17
	implements TrackInfoListener
{
		final Audio185943 audio;
		final AudioItem item;

	Audio185943$17( Audio185943 audio, AudioItem audioItem )
	{this.audio = audio;
		this.item = audioItem;
	}	// this()

		@Override
		public final void giveTrackInfo( TrackInfo trackInfo )
		{
			// hide the progress dialog before showing the track info
			this.audio.removeDialog( 3 );
			Audio185943.access$5000( this.audio);
			this.audio.trackInfoTitle = this.item.title;
			if ( trackInfo != null )
			{
				this.audio.trackInfoArtist = trackInfo.artist;
				this.audio.trackInfoAlbum = trackInfo.album;
				this.audio.trackInfoYear = trackInfo.year;
			}	// if trackInfo != null
			else
			{
				// Blank strings instead of null keep the previous track's values from showing.
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}	// if trackInfo == null
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			Audio185943.access$4800( this.audio );
			this.audio.showingTrackInfo = true;
			Audio185943.access$5200( this.audio );
			this.audio.showDialog( 2 );
		}	// giveTrackInfo()
}
