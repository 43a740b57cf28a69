/*
 * Shows the item's title and description with artist, album, year and shoutcast blank. Unlike the
 * listener above, it refreshes the views before setting the fields, then updates and shows dialog
 * 2.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185930$18
    implements Runnable
{

    public void run()
    {
        owner.removeDialog(3);
        Audio185930.resetTrackDisplay(owner);
        Audio185930.refreshTrackViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio185930.updateTrackDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio185930 owner;
    final AudioItem item;

    Audio185930$18(Audio185930 audio185930, AudioItem audioitem)
    {
        owner = audio185930;
        item = audioitem;
    }
}
