/*
 * Passes a successful shoutcast lookup to showTrackInfo together with the item. On error it shows
 * nothing.
 */
package com.mivorio.dev640835.app634405;

final class TrackInfoCallbackAdapter implements TrackCallbacks.AudioLoadListener
{
	final Audio190702 owner;
	final AudioItem item;
	
	TrackInfoCallbackAdapter(Audio190702 audio190702, AudioItem item)
	{
		super();
		this.owner = audio190702;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo)
	{
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String message, int httpStatus)
	{
		// only these error codes keep their message
		switch (httpStatus) {
		case -3:
		case -1:
			// Any other code is dropped and leaves lastBadHtml unchanged.
			owner.lastBadHtml = message;
		}
	}
	
}
