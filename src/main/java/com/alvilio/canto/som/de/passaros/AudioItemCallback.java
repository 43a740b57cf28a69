package com.alvilio.canto.som.de.passaros;

/**
 * Passes stream info to the activity; on error codes -3 and -1 remembers the failing URL in
 * lastBadHtml, other codes are ignored.
 */
final class AudioItemCallback implements StreamInfoTask.Callback
{

	final Audio185936 audio;
	final AudioItem item;
	
	AudioItemCallback(Audio185936 context, AudioItem item_context)
	{
		audio = context;
		item = item_context;
	}
	
	@Override
    public final void onResult(StreamInfo streamInfo)
    {
	    audio.showTrackInfo(item, streamInfo);
    }

	@Override
    public final void onError(String streamUrl, int playlistError)
    {
		switch (playlistError)
    	{
	    	case -3:
	    	case -1:
			{
				audio.lastBadHtml = streamUrl;
			} break;
			
			default:
				break;
    	}
    }
}
