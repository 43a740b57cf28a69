/*
 * Listener for one audio item that removes dialog 3, fills the activity's track info fields from
 * the TrackInfo and the item, then shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio186386$17
    implements TrackInfoListener {
  final Audio186386 audio;

  final AudioItem item;

  Audio186386$17(Audio186386 audio2, AudioItem audioitem) {
    audio = audio2;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    audio.removeDialog(3);
    audio.clearTrackInfoFields();
    audio.trackInfoTitle = item.title;
    // A null TrackInfo leaves artist, album and year empty, yet the dialog still opens with the
    // item's title and description.
    if (trackinfo != null) {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Fields are updated and the view refreshed before dialog 2 is shown, so it opens with the new
    // values.
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoView();
    audio.showDialog(2);
  }
}
