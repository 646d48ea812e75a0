/*
 * Holds the Audio549934 screen given to it and, when run, touches only its dialogs and a toast.
 * metadataTask, pendingItem and the info fields keep their values.
 */
package com.mivorio.dev614087.app992430;

import android.widget.Toast;

/**
 * Dismisses dialog 3 before the toast.
 */
final class Audio550213MissingTrackInfoRunnable implements Runnable {
    Audio550213MissingTrackInfoRunnable(Audio549934 audio549934) {
        audio = audio549934;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio549934 audio;
}
