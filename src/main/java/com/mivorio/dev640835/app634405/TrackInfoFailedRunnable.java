/*
 * Run when track info can't be fetched: it removes dialog 3 from audio and shows a long toast
 * saying so.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio190698 audio;

    TrackInfoFailedRunnable(Audio190698 audioParam) {
        this.audio = audioParam;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
