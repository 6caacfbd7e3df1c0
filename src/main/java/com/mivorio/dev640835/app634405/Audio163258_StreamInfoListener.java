package com.mivorio.dev640835.app634405;

final class Audio163258_StreamInfoListener implements TrackCallbacks.AudioLoadListener
{
    final Audio163258 outer;
    final AudioItem item;

    Audio163258_StreamInfoListener(Audio163258 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        // Hands the load result for this item to the owning screen.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message as the last bad address; all other codes are ignored.
        switch (code)
        {
            case -3:
            case -1:
                outer.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
