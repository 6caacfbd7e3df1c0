/*
 * Runnable that closes dialog 3 on the audio screen and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class Audio190697_TrackInfoFailure implements Runnable {
    private final Audio190697 audio;

    Audio190697_TrackInfoFailure(final Audio190697 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
