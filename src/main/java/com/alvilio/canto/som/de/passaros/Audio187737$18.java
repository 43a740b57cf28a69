/*
 * Runnable that shows dialog 2 with only the item's title and description, with every other
 * track-info field blanked.
 */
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
        owner.trackInfoTask = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // trackInfoItem is cleared and showingTrackInfo set before showDialog(2), in the same
        // order the onComplete callback uses.
        owner.trackInfoItem = null;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio187737$18(Audio187737 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
