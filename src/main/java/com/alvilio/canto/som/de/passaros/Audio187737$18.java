package com.alvilio.canto.som.de.passaros;

// Referenced classes of package com.alvilio.canto.som.de.passaros:
//            Audio187737, AudioItem

final class Audio187737$18
    implements Runnable
{

    final Audio187737 owner;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio187737.clearLoadingState(owner);
        // Listeners are told of the change here before the fields are reset, unlike the
        // TrackInfoListener path, which notifies after filling them.
        Audio187737.notifyTrackInfoChanged(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio187737.updateNowPlayingTitle(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio187737$18(Audio187737 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
