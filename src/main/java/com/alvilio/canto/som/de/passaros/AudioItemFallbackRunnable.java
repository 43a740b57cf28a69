/*
 * Shows track info built only from the playlist item: title and description come from it, the
 * other fields are cleared, then dialog 3 is removed and dialog 2 shown.
 */
package com.alvilio.canto.som.de.passaros;

final class AudioItemFallbackRunnable implements Runnable
{

	final Audio185936 audio;
	final AudioItem item;
	
	AudioItemFallbackRunnable(Audio185936 context, AudioItem item_context)
	{
		audio = context;
		item = item_context;
	}
	
	@Override
    public final void run()
    {
	    audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.updateSeekBar();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		// fill in the description from the playlist item
		audio.trackInfoDescription = item.description;
		// Reset so the new text starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
}
