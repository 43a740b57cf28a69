/*
 * A track-info listener that removes dialog 3, fills owner's display fields from the item and the
 * received TrackInfo, then updates, refreshes and shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185930$17
    implements TrackInfoListener
{

    public void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio185930.resetTrackDisplay(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year instead of failing.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blank here, whatever the TrackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio185930.updateTrackDisplay(owner);
        owner.showingTrackInfo = true;
        Audio185930.refreshTrackViews(owner);
        owner.showDialog(2);
    }

    final Audio185930 owner;
    final AudioItem item;

    Audio185930$17(Audio185930 audio185930, AudioItem audioitem)
    {
        owner = audio185930;
        item = audioitem;
    }
}
