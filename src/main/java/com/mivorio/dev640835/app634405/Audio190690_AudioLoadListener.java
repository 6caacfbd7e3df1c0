/*
 * Forwards the result of a track-info lookup for one AudioItem to its Audio190690 owner, which
 * shows the info. For error types -3 and -1, the returned HTML is kept in owner.lastBadHtml; all
 * other error types are ignored.
 */
package com.mivorio.dev640835.app634405;

/** Listener for track info load results. */
final class Audio190690_AudioLoadListener implements TrackCallbacks.AudioLoadListener {
    final Audio190690 owner;
    final AudioItem item;

    Audio190690_AudioLoadListener(final Audio190690 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onResult(final ShoutcastInfo _trackInfo) {
        owner.showTrackInfo(item, _trackInfo);
    }

    @Override
    public final void onError(final String html, final int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
