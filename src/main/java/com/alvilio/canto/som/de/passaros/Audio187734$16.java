/*
 * Handles the result of a track-info download: info goes to Audio187734.access$3000 with the owner
 * and item, and an error message is kept on the owner only for codes -3 and -1.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoDownloadCallback implements TrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        Audio187734.access$3000(owner, item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
        // All other codes are dropped, so lastErrorMessage keeps its earlier value.
        case -3:
        case -1:
            owner.lastErrorMessage = message;
            break;

        default:
            break;
        }
    }

    final Audio187734 owner;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio187734 audio187734, AudioItem audioitem)
    {
        owner = audio187734;
        item = audioitem;
    }
}
