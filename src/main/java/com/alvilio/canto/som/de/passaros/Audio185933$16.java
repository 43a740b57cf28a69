package com.alvilio.canto.som.de.passaros;

/**
 * Holds the activity and item so that results from the download callback are delivered for that
 * item.
 */
final class Audio185933$16
		implements TrackInfoCallback
{
final Audio185933 owner;
final AudioItem item;

Audio185933$16(Audio185933 audio185933, AudioItem audioItem1)
{
	this.owner = audio185933;
	this.item = audioItem1;

}

@Override
public final void onComplete(TrackResult result)
{
	this.owner.showTrackInfo(this.item, result);
}

@Override
public final void onTrackInfoException(String message)
{
    // The task reports the url it could not read; it is kept as lastBadHtml.
    	this.owner.lastBadHtml = message;
}
}
