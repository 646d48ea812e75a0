/*
 * A Runnable that closes the track-info progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev614087.app992430;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio549934 owner;

    TrackInfoErrorNotifier(Audio549934 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
