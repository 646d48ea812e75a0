/*
 * Ends a failed lookup on the Audio549934 screen it holds. It touches only the dialogs and a
 * toast, leaving metadataTask, pendingItem and the trackInfo fields unchanged.
 */
package com.mivorio.dev614087.app992430;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio550220MissingTrackInfoRunnable implements Runnable {
    final Audio549934 audio;

    Audio550220MissingTrackInfoRunnable(Audio549934 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
