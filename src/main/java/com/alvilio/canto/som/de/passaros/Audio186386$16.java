/*
 * Callback for one audio item: on success it shows the track info dialog with the stream info, and
 * on error codes -1 or -3 it stores the error string in lastBadHtml.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio186386$16
    implements StreamInfoTask.Callback {
  final Audio186386 audio;

  final AudioItem item;

  Audio186386$16(Audio186386 audio2, AudioItem audioitem) {
    audio = audio2;
    item = audioitem;
  }

  @Override
  public final void onComplete(StreamInfo streaminfo) {
    audio.showTrackInfoDialog(item, streaminfo);
  }

  @Override
  public final void onError(String s, int i) {
    // Every other error code returns without any effect.
    switch (i) {
      default:
        return;

      case -1: 
      case -3: 
        audio.lastBadHtml = s;
        break;
    }
  }
}
