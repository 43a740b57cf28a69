/*
 * Forwards the outcome of a remote track-info download for one AudioItem to its Audio185937:
 * results go to showTrackInfo, and the text passed with error codes -3 and -1 is stored.
 */
package com.alvilio.canto.som.de.passaros;

import com.alvilio.canto.som.de.passaros.RemoteInfoTask.DownloadListener;

final class Audio185937$16 implements DownloadListener {
    final AudioItem item;
    final Audio185937 this$0;

    Audio185937$16(Audio185937 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onError(String str, int resultCode) {
        // Every other result code is dropped without any action.
        switch (resultCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                break;
        }
    }

    @Override
    public final void onResult(TrackResult trackInfo) {
        this.this$0.showTrackInfo(this.item, trackInfo);
    }
}
