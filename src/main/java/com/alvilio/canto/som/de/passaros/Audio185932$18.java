/*
 * Opens the track-info dialog for one AudioItem using only the item's title and description, with
 * every other field blank. Unlike the listener version, it calls prepareTrackInfoDialog before
 * setting the fields.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185932$18 implements Runnable
{
    final Audio185932 outer;
    final AudioItem item;

    Audio185932$18(Audio185932 audio185932, AudioItem audioitem)
    {
        super();
        outer = audio185932;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
