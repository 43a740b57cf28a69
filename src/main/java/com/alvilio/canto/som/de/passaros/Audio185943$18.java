/*
 * Runnable that opens the track-info dialog for an item with no lookup result, keeping only the
 * item's title and description.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185943$18
	implements Runnable
{
		final Audio185943 audio;
		final AudioItem item;

	Audio185943$18( Audio185943 audio, AudioItem audioItem )
	{
		this.audio = audio;
		this.item = audioItem;
	}	// this()

		@Override
		public final void run()
		{
			// hide the progress dialog before showing the track info
			this.audio.removeDialog( 3 );
			Audio185943.access$5000( this.audio );
			Audio185943.access$5200( this.audio );
			this.audio.trackInfoTitle = this.item.title;
			// Empty strings rather than null, the same as for a null lookup result.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			Audio185943.access$4800( this.audio );
			this.audio.showingTrackInfo = true;
			this.audio.showDialog( 2 );
		}	// run()
}
