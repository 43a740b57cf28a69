/*
 * Fills track info for an item and shows dialog 2; title and description always come from the
 * item, and artist, album and year from the result, or empty strings when it is null.
 */
package com.alvilio.canto.som.de.passaros;

final class AudioItemLoadListener implements TrackInfoCallback
{

	final Audio185936 audio;
	final AudioItem item;
	
	AudioItemLoadListener(Audio185936 context, AudioItem item_context)
	{
		audio = context;
		item = item_context;
	}
	
	@Override
    public final void onTrackInfoException(String error)
    {
		// Routes a failure through the same path, so the dialog still opens with those three
		// fields blank.
		onComplete(null);
    }

	@Override
    public final void onComplete(TrackResult info)
    {
	    audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		// fill in the description from the playlist item
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.updateSeekBar();
		audio.showDialog(2);
    }
}
