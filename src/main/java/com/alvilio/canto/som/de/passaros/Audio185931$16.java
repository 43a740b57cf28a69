/*
 * Callback for one audio item: on success it shows the stream info on the owner, and on failure it
 * keeps the returned HTML only for error codes -3 and -1.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185931$16 implements StreamInfoTask.Callback {
    final Audio185931 owner;
    final AudioItem item;

    Audio185931$16(Audio185931 outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorID) {
        // Any other code leaves lastBadHtml unchanged.
        switch (errorID) {
            case -3:
            case -1:
                owner.lastBadHtml = badHtml;
                // fall thru
            default:
                break;
        }
    }
}
