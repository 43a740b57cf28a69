package com.alvilio.canto.som.de.passaros;

// Referenced classes of package com.alvilio.canto.som.de.passaros:
//            Audio187737, AudioItem, TrackInfo, TrackInfoListener

final class Audio187737$17
    implements TrackInfoListener
{

    final Audio187737 owner;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed first, then the info fields are filled before dialog 2 opens, so
        // the dialog shows the new values.
        owner.removeDialog(3);
        Audio187737.clearLoadingState(owner);
        owner.trackInfoTitle = audioItem.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, the fields are set to empty strings rather than left from the
            // previous track.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio187737.updateNowPlayingTitle(owner);
        owner.showingTrackInfo = true;
        Audio187737.notifyTrackInfoChanged(owner);
        owner.showDialog(2);
    }

    Audio187737$17(Audio187737 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
