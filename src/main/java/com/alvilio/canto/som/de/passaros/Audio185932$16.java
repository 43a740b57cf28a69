/*
 * Receives the result of a stream-info request on behalf of one AudioItem: on success it asks the
 * outer Audio185932 to show that item's track info. On error it keeps the message string in
 * outer.lastBadHtml only for codes -1 and -3, and ignores all other codes.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185932$16 implements StreamInfoTask.Callback
{
    final Audio185932 outer;
    final AudioItem item;

    Audio185932$16(Audio185932 audio185932, AudioItem audioitem)
    {
        super();
        outer = audio185932;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;
        case -1:
        case -3:
            outer.lastBadHtml = s;
            return;
        }
    }
}
