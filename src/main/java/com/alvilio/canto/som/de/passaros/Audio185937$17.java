/*
 * Listener bound to one AudioItem that removes dialog 3, fills the activity's track fields from
 * the received TrackInfo and the item, refreshes the views and seek bar, and then shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185937$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio185937 this$0;

    Audio185937$17(Audio185937 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, while the title and
        // description still come from the item.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateSeekBar();
        this.this$0.showDialog(2);
    }
}
