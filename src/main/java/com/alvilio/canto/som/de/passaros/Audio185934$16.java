/*
 * Forwards the result of a stream-info lookup, together with its item, to
 * Audio185934.showTrackInfo. Messages of type -3 or -1 are stored in owner.lastHtml, and all other
 * message types are ignored.
 */
package com.alvilio.canto.som.de.passaros;

final class Audio185934$16 implements StreamInfoTask.Callback {

	final Audio185934 owner;
	final AudioItem item;

	Audio185934$16(Audio185934 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo si) {
		Audio185934.showTrackInfo(owner, item, si);
	}

	@Override
	public final void onMessage(String message, int type) {
		switch(type) {
		case -3:
		case -1: {
			owner.lastHtml = message;
			break; }
		default:
			break;
		}
	}

}
