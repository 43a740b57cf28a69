package com.alvilio.canto.som.de.passaros;

/**
 * Receives the result of a remote item lookup for one AudioItem and passes it back to the owning
 * Audio185943.
 */
final class Audio185943$16
	implements TrackInfoCallback
{
		final Audio185943 audio;
		final AudioItem item;

	Audio185943$16( Audio185943 audio, AudioItem audioItem )
	{this.audio = audio;
		this.item = audioItem;
	}	// this()

		@Override
		public final void onComplete( TrackResult streamInfo )
		{this.audio.showTrackInfo( item, streamInfo );}	// onComplete()

		@Override
		public final void onTrackInfoException( String errorString )
		{
			// The task's error is the url that failed: it is kept as the last bad page, and the
			// info is shown without stream details, as for a url that failed before.
			this.audio.lastBadHtml = errorString;
			this.audio.showTrackInfo( item, TrackResult.empty() );
		}	// onTrackInfoException()
}
