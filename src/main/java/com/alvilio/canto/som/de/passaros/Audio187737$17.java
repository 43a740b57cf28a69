/*
 * Callback that fills the owner's track-info fields from a TrackResult and the audio item, then
 * shows dialog 2; a failure is turned into the same path with a null result.
 */
package com.alvilio.canto.som.de.passaros;

// Referenced classes of package com.alvilio.canto.som.de.passaros:
//            Audio187737, AudioItem, TrackInfoCallback, TrackResult

final class Audio187737$17
    implements TrackInfoCallback
{

    final Audio187737 owner;
    final AudioItem audioItem;

    @Override
    public final void onComplete(TrackResult trackinfo)
    {
        // Dialog 3 is removed and trackInfoTask cleared first, so the owner no longer holds the
        // finished task.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = audioItem.title;
        // A null result, which onTrackInfoException always passes, gives empty strings rather than
        // nulls for artist, album and year.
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoItem = null;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    @Override
    public final void onTrackInfoException(String error)
    {
        // The error text is dropped; the item's own title and description still show.
        onComplete(null);
    }

    Audio187737$17(Audio187737 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
