/*
 * Does the same switch to the info view as the track-info listener, but uses only the item's title
 * and description and blanks the artist, album, year and Shoutcast fields.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185931$18 implements Runnable {
    final Audio185931 owner;
    final AudioItem item;

    Audio185931$18(Audio185931 outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearNotification();
        owner.stopTimer();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showCanto();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
