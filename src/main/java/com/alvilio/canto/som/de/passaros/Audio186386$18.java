/*
 * Runnable that shows dialog 2 for one item using only its title and description, with artist,
 * album, year and shoutcast fields empty.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio186386$18
    implements Runnable {
  final Audio186386 audio;

  final AudioItem item;

  Audio186386$18(Audio186386 audio2, AudioItem audioitem) {
    audio = audio2;
    item = audioitem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfoFields();
    // Unlike the TrackInfo listener, the view is refreshed here before the fields are assigned.
    audio.refreshTrackInfoView();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
