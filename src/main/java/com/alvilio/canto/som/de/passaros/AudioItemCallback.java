package com.alvilio.canto.som.de.passaros;

/**
 * Passes stream info to the activity; on an error remembers the failing URL in lastBadHtml and
 * shows the empty result.
 */
final class AudioItemCallback implements TrackInfoCallback
{

	final Audio185936 audio;
	final AudioItem item;
	
	AudioItemCallback(Audio185936 context, AudioItem item_context)
	{
		audio = context;
		item = item_context;
	}
	
	@Override
    public final void onComplete(TrackResult streamInfo)
    {
	    audio.showTrackInfo(item, streamInfo);
    }

	@Override
    public final void onTrackInfoException(String streamUrl)
    {
		audio.lastBadHtml = streamUrl;
		audio.showTrackInfo(item, TrackResult.empty());
    }
}
