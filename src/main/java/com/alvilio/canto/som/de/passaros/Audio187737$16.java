package com.alvilio.canto.som.de.passaros;

// Referenced classes of package com.alvilio.canto.som.de.passaros:
//            Audio187737, AudioItem, TrackInfoCallback, TrackResult

final class Audio187737$16
    implements TrackInfoCallback
{

    final Audio187737 owner;
    final AudioItem audioItem;

    @Override
    public final void onComplete(TrackResult trackresult)
    {
        owner.showTrackInfo(audioItem, trackresult);
    }

    @Override
    public final void onTrackInfoException(String string)
    {
        // The task reports the url it could not read: it is kept as lastBadHtml, and the info
        // shows without stream details.
        owner.lastBadHtml = string;
        owner.showTrackInfo(audioItem, TrackResult.empty());
    }

    Audio187737$16(Audio187737 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
