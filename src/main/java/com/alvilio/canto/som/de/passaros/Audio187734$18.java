/*
 * Shows the track-info dialog without metadata. It removes dialog 3, takes the title and
 * description from the item, blanks artist, album, year and shoutcast, and shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoDialogRunnable
    implements Runnable
{

    TrackInfoDialogRunnable(Audio187734 audio187734, AudioItem audioitem)
    {
        owner = audio187734;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio187734.access$5000(owner);
        Audio187734.access$5200(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio187734.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio187734 owner;
    final AudioItem item;
}
