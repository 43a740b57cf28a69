/*
 * Runnable that shows the owner's track-info dialog without fetched data: title and description
 * come from the item and the other fields are blanked. Unlike the callback path, it first disables
 * the command menu buttons.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185933$18 implements Runnable
{
final Audio185933 owner;
final AudioItem item;

Audio185933$18(Audio185933 audio185933, AudioItem audioItem1)
{
	this.owner = audio185933;
	this.item = audioItem1;

}

@Override
public final void run()
{
	this.owner.removeDialog(3);
    this.owner.dismissLoadingTrackInfoProgressDialog();
    this.owner.disableCommandMenuButtons();
	this.owner.trackInfoTitle = this.item.title;
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	this.owner.enableTrackInfo();
	this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
}
}
