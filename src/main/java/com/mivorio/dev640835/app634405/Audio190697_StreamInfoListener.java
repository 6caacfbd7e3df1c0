/*
 * Reports a stream metadata load for one item back to its screen, and passes a result straight to
 * showTrackInfo along with the item kept at construction.
 */
package com.mivorio.dev640835.app634405;

final class Audio190697_StreamInfoListener implements TrackCallbacks.AudioLoadListener {
    /**
     * The item is fixed for each listener, so each load needs its own instance to report the right
     * track.
     */
    private final Audio190697 audio;
    private final AudioItem item;

    Audio190697_StreamInfoListener(final Audio190697 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo audioResult) {
        audio.showTrackInfo(this.item, audioResult);
    }

    @Override
    public final void onError(final String errorMsg, final int errorCallCode) {
        // Only codes -3 and -1 store the message in lastBad7Html; any other code is ignored.
        switch (errorCallCode) {
            case -3:
            case -1: {
                audio.lastBad7Html = errorMsg;
                break;
            }
        }
    }
}
