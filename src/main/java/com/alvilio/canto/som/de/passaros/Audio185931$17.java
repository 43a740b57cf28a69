/*
 * Fills the owner's track-info fields from the item and the fetched TrackInfo, then switches the
 * owner to the info view: it removes dialog 3, clears the notification, stops the timer and shows
 * dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185931$17 implements TrackInfoListener {
    final Audio185931 owner;
    final AudioItem item;

    Audio185931$17(Audio185931 outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearNotification();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showCanto();
        owner.showingTrackInfo = true;
        owner.stopTimer();
        owner.showDialog(2);
    }
}
