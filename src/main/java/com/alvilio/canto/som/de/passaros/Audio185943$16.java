package com.alvilio.canto.som.de.passaros;

/**
 * Receives the result of a remote item lookup for one AudioItem and passes it back to the owning
 * Audio185943.
 */
final class Audio185943$16
	implements RemoteInfoTask.Callback
{
		final Audio185943 audio;
		final AudioItem item;

	Audio185943$16( Audio185943 audio, AudioItem audioItem )
	{this.audio = audio;
		this.item = audioItem;
	}	// this()

		@Override
		public final void giveItemInfo( StreamInfo streamInfo )
		{Audio185943.access$3000( this.audio, item, streamInfo );}	// giveItemInfo()

		@Override
		public final void giveErrorMessage( String errorString, int n )
		{
			// Only codes -3 and -1 keep the error text; every other code is ignored.
			switch ( n )
			{
					case -3:
					case -1:
						this.audio.lastBadHtml = errorString;
						break;
			}	// switch
		}	// giveErrorMessage()
}
