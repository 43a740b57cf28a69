/*
 * Runnable bound to one AudioItem that removes dialog 3 and shows dialog 2 using only the item's
 * title and description, with artist, album, year and shoutcast cleared.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185937$18 implements Runnable {
    final AudioItem item;
    final Audio185937 this$0;

    Audio185937$18(Audio185937 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // The seek bar is updated here before the track fields are set, unlike in the
        // TrackInfoListener.
        this.this$0.updateSeekBar();
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
