package com.mivorio.dev640835.app634405;

/**
 * Passes a Shoutcast result to audio.showTrackInfo for the item. On error, only the two handled
 * types record the message.
 */
final class TrackLoadListener implements TrackCallbacks.AudioLoadListener {
    final Audio190698 audio;
    final AudioItem item;

    TrackLoadListener(Audio190698 audioParam, AudioItem itemParam) {
        this.audio = audioParam;
        this.item = itemParam;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Error types -3 and -1 store the message in lastBadHtml; any other type leaves audio
        // unchanged.
        switch (errorType) {
            case -3:
            case -1:
                audio.lastBadHtml = errorMessage;
                break;
        }
    }}
