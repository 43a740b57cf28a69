/*
 * Fills the outer screen's track-info fields for one AudioItem and opens dialog 2 after removing
 * dialog 3. clearTrackInfo runs before the fields are set so it cannot wipe them, and
 * updateTrackInfoText runs after them.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185932$17 implements TrackInfoListener
{
    final Audio185932 outer;
    final AudioItem item;

    Audio185932$17(Audio185932 audio185932, AudioItem audioitem)
    {
        super();
        outer = audio185932;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
