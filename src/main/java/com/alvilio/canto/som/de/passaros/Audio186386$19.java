/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.alvilio.canto.som.de.passaros;

import android.widget.Toast;

final class Audio186386$19
    implements Runnable {
  final Audio186386 audio;

  Audio186386$19(Audio186386 audio2) {
    audio = audio2;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
