/*
 * A stream-info callback for one item: success passes the info to owner.showTrackInfo, and error
 * codes -3 and -1 store the message string in owner.lastBadHtml, while other codes are ignored.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185930$16
    implements StreamInfoTask.Callback
{

    public void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    public void onError(String s, int i)
    {
        switch(i)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;

        default:
            break;
        }
    }
    final Audio185930 owner;
    final AudioItem item;

    Audio185930$16(Audio185930 audio185930, AudioItem audioitem)
    {
        owner = audio185930;
        item = audioitem;
    }
}
