package com.alvilio.canto.som.de.passaros;

/**
 * Holds the activity and item so that results from the download callback are delivered for that
 * item.
 */
final class Audio185933$16
		implements RemoteInfoTask.DownloadListener
{
final Audio185933 owner;
final AudioItem item;

Audio185933$16(Audio185933 audio185933, AudioItem audioItem1)
{
	this.owner = audio185933;
	this.item = audioItem1;

}

@Override
public final void onTrackInfo(TrackResult result)
{
	this.owner.showTrackInfo(this.item, result);
}

@Override
public final void onErrorMessage(String message, int iCode)
{
  switch (iCode)
  {
    // Only codes -3 and -1 keep the message as lastBadHtml; other codes are ignored.
    case -3:
    case -1:
    	this.owner.lastBadHtml = message;
  }
}
}
