package com.alvilio.canto.som.de.passaros;

// Referenced classes of package com.alvilio.canto.som.de.passaros:
//            Audio187737, AudioItem, RemoteInfoTask, TrackResult

final class Audio187737$16
    implements RemoteInfoTask.Callback
{

    final Audio187737 owner;
    final AudioItem audioItem;

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        Audio187737.showTrackInfo(owner, audioItem, trackresult);
    }

    @Override
    public final void onError(String string, int i)
    {
        // Only codes -3 and -1 keep the returned text as lastBadHtml; other error codes are
        // ignored here.
        switch (i)
        {
        case -3:
        case -1:
            owner.lastBadHtml = string;
            break;
        default:
            break;
        }
    }

    Audio187737$16(Audio187737 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
