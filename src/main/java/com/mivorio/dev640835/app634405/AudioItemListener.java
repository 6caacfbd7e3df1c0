/*
 * Forwards a loaded result with its item to owner.showTrackInfo; on error, keeps the message in
 * owner.lastBadHtml only for status codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev640835.app634405;

final class AudioItemListener
	implements
		TrackCallbacks.AudioLoadListener {

	final Audio190704 owner;
	final AudioItem item;

	AudioItemListener(final Audio190704 audio, final AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(final String msg, final int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = msg;
			break;
		default:
			break;
		}
	}

}
