/*
 * Shows the same track-info dialog for the selected item with only its title and description,
 * leaving artist, album, year and shoutcast blank; here access$5200 runs before the fields are
 * set.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio186383$18
	implements Runnable
{
Audio186383$18(Audio186383 paramAudio, AudioItem paramAudioItem)
{
	owner=paramAudio;
	val$selectedItem=paramAudioItem;
}

@Override
public final void run(){
	owner.removeDialog(3);
	Audio186383.access$5000(owner);
	Audio186383.access$5200(owner);
	owner.trackInfoTitle=val$selectedItem.title;
	owner.trackInfoArtist="";
	owner.trackInfoAlbum="";
	owner.trackInfoYear="";
	owner.trackInfoShoutcast="";
	owner.trackInfoDescription=val$selectedItem.description;
	Audio186383.access$4800(owner);
	owner.showingTrackInfo=true;
	owner.showDialog(2);
}

final Audio186383 owner;
	final AudioItem val$selectedItem;
}
