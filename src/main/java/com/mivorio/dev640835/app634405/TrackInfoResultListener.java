/*
 * Receives the result of a Shoutcast track lookup. A result is passed to owner.showTrackInfo, and
 * an error only records the returned HTML.
 */
package com.mivorio.dev640835.app634405;

final class TrackInfoResultListener implements TrackCallbacks.AudioLoadListener {

    final Audio190705 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio190705 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int errorResId) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml. Any other code is ignored and
        // the UI does not change.
        switch (errorResId) {
            case -3:
            case -1:
            {
                owner.lastBadHtml = html;
            }
            break;
        }
    }
}
