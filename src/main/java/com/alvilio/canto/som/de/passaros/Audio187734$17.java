/*
 * Shows the track-info dialog once metadata arrives. It removes dialog 3, fills the owner's track
 * fields from the item and the metadata, using empty strings when the metadata is null, and then
 * shows dialog 2.
 */
package com.alvilio.canto.som.de.passaros;

final class TrackInfoReadyListener
    implements TrackMetadataListener
{

    TrackInfoReadyListener(Audio187734 audio187734, AudioItem audioitem)
    {
        owner = audio187734;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        Audio187734.access$5000(owner);
        // The title and description always come from the item, whether or not metadata was found.
        owner.trackTitle = item.title;
        if (metadata != null)
        {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio187734.access$4800(owner);
        // Here access$5200 runs after showingTrackInfo is set, while TrackInfoDialogRunnable calls
        // it earlier.
        owner.showingTrackInfo = true;
        Audio187734.access$5200(owner);
        owner.showDialog(2);
    }

    final Audio187734 owner;
    final AudioItem item;
}
