package com.mivorio.dev640835.app634405;

import android.widget.Toast;

/** Dismisses the loading dialog and reports that the track info could not be fetched. */
final class Audio190690_TrackInfoErrorTask implements Runnable {
    final Audio190690 owner;

    Audio190690_TrackInfoErrorTask(final Audio190690 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. A toast replaces the track info dialog, and dialog 2 is not
        // shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
