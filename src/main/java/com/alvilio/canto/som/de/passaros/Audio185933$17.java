/*
 * Callback that copies a fetched TrackResult into the owner's track-info fields and shows the
 * owner's dialog with id 2; an exception takes the same path with null.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185933$17
		implements TrackInfoCallback
{
final Audio185933 owner;
final AudioItem item;

Audio185933$17(Audio185933 audio185933, AudioItem audioItem1)
{
	this.owner = audio185933;
	this.item = audioItem1;

}

@Override
public final void onComplete(TrackResult info)
{
	this.owner.removeDialog(3);
	this.owner.dismissLoadingTrackInfoProgressDialog();
	this.owner.trackInfoTitle = this.item.title;
	if (info != null)
	{
		  this.owner.trackInfoArtist = info.artist;
		  this.owner.trackInfoAlbum = info.album;
		  this.owner.trackInfoYear = info.year;
	}
	else
	{
		  this.owner.trackInfoArtist = "";
		  this.owner.trackInfoAlbum = "";
		  this.owner.trackInfoYear = "";
	}
	// The shoutcast field is cleared whatever the result.
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	this.owner.enableTrackInfo();
	this.owner.showingTrackInfo = true;
	this.owner.showDialog(2);
}

@Override
public final void onTrackInfoException(String error)
{
	// Passing null blanks artist, album and year while the dialog still opens.
	onComplete(null);
}
}
