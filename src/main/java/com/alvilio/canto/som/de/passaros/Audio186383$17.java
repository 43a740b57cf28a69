/*
 * Fills the owner's track-info fields for one selected item, then shows dialog 2 after removing
 * dialog 3. Title and description come from the item; artist, album and year come from trackInfo,
 * or are blank when it is null; shoutcast is always cleared.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio186383$17
	implements TrackInfoListener
{

@Override
public final void onTrackInfoLoaded(TrackInfo trackInfo){
	owner.removeDialog(3);
	Audio186383.access$5000(owner);
	owner.trackInfoTitle=val$selectedItem.title;
	if (trackInfo != null)
	{
		owner.trackInfoArtist=trackInfo.artist;
		owner.trackInfoAlbum=trackInfo.album;
		owner.trackInfoYear=trackInfo.year;
	}
	else
	{
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
	}
	owner.trackInfoShoutcast="";
	owner.trackInfoDescription=val$selectedItem.description;
	Audio186383.access$4800(owner);
	owner.showingTrackInfo=true;
	Audio186383.access$5200(owner);
	owner.showDialog(2);
}

	Audio186383$17(Audio186383 owner,AudioItem selectedItem){

this.owner=owner;
val$selectedItem=selectedItem;}

final Audio186383 owner;
	final AudioItem val$selectedItem;
}
