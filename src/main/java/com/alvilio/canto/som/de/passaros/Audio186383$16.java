/*
 * Callback tied to one selected AudioItem: a loaded stream goes with that item to the owner
 * through access$3000, and error codes -3 and -1 store the label in owner.lastBadHtml.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio186383$16
	implements TrackInfoHelper.Callback
{
final AudioItem val$selectedItem;

Audio186383$16(Audio186383 this$0, AudioItem paramAudioItem)
{
	owner=this$0;
	val$selectedItem=paramAudioItem;
}

@Override
public final void onTrackLoaded(StreamInfo streamInfo){
	Audio186383.access$3000(owner,val$selectedItem,streamInfo);
}

@Override
public final void onLoadError(String label, int err){

	switch (err) {
		case -3:
		case -1:
			owner.lastBadHtml=label;
			break;

		default:
			break;
	}
}

final Audio186383 owner;
}
