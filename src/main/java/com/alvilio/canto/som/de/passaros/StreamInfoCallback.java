package com.alvilio.canto.som.de.passaros;

/**
 * Only the reason codes -3 and -1 keep the failing HTML; any other failure is dropped.
 */
final class StreamInfoCallback implements StreamInfoTask.Callback {

	StreamInfoCallback(Audio185946 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onSuccess(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onFailure(String html, int reason) {
		switch (reason) {
		case -3:
		case -1:
			// The HTML is kept on the owner for later inspection; nothing is shown to the user.
			owner.lastBadHtml = html;
			break;
		}
	}

	/*
	 * The track item whose info to get and show.
	 */
	final AudioItem item;
	/*
	 * The parent player.
	 */
	final Audio185946 owner;
}
