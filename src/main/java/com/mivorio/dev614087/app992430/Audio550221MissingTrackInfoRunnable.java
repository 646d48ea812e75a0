/*
 * Ends a failed lookup on an Audio550221 screen. It removes only the progress dialog and shows a
 * long toast, so infoTask, pendingItem and the trackInfo fields keep their values.
 */
package com.mivorio.dev614087.app992430;

import android.widget.Toast;

final class Audio550221MissingTrackInfoRunnable
    implements Runnable
{
    final Audio550221 owner;

    Audio550221MissingTrackInfoRunnable(Audio550221 audio550221)
    {
        owner = audio550221;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio550221.Dialog_GettingTrackInfo);
        // Dialog_GettingTrackInfo is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
