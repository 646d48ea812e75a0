/*
 * Ends a failed track-info lookup on the Audio549934 screen it holds. It leaves metadataTask,
 * pendingItem and the trackInfo fields untouched, unlike the error runnable.
 */
package com.mivorio.dev614087.app992430;

import android.widget.Toast;

final class Audio549944MissingTrackInfoRunnable implements Runnable {
	final Audio549934 audio;

	Audio549944MissingTrackInfoRunnable(Audio549934 audio549934) {
		audio = audio549934;
	}

	@Override
	public final void run() {
		// On failure, dialog 3 is removed and a toast is shown. Dialog 2 is not opened.
		audio.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
