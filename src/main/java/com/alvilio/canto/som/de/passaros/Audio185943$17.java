/*
 * Callback for a track-info lookup: it copies the item's title and description, plus the result's
 * artist, album and year, into the activity's fields, then shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185943$17
	implements TrackInfoCallback
{
		final Audio185943 audio;
		final AudioItem item;

	Audio185943$17( Audio185943 audio, AudioItem audioItem )
	{this.audio = audio;
		this.item = audioItem;
	}	// this()

		@Override
		public final void onComplete( TrackResult trackInfo )
		{
			// hide the progress dialog before showing the track info
			this.audio.removeDialog( 3 );
			// The finished task is dropped here, before the dialog opens.
			this.audio.trackInfoTask = null;
			this.audio.trackInfoTitle = this.item.title;
			// A null result, as passed on error, sets artist, album and year to empty strings
			// rather than null.
			if ( trackInfo != null )
			{
				this.audio.trackInfoArtist = trackInfo.artist;
				this.audio.trackInfoAlbum = trackInfo.album;
				this.audio.trackInfoYear = trackInfo.year;
			}	// if trackInfo != null
			else
			{
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}	// if trackInfo == null
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoItem = null;
			this.audio.showingTrackInfo = true;
			this.audio.trackInfoScrollY = 0;
			this.audio.showDialog( 2 );
		}	// onComplete()

		/**
		 * Errors take the null-result path, so the dialog still opens with the item's own title
		 * and description.
		 */
		@Override
		public final void onTrackInfoException( String error )
		{onComplete( null );}	// onTrackInfoException()
}
