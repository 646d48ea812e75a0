/*
 * Receives the outcome of a StreamInfoTask for one AudioItem on an Audio549934 screen. Success
 * passes the item and its AudioData to showTrackInfo. Failure shows nothing and at most records
 * the URL in lastBadHtml.
 */
package com.mivorio.dev614087.app992430;

final class Audio549934StreamInfoListener implements StreamInfoTask.AudioListener {
	final Audio549934 audio;
	final AudioItem item;

	Audio549934StreamInfoListener(Audio549934 audio549934, AudioItem audioItem) {
		audio = audio549934;
		item = audioItem;
	}

	@Override
	public final void onAudioData(AudioData data) {
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the failed address. Other failure codes leave lastBadHtml
		// unchanged.
		if (code == StreamInfoTask.ERROR_BAD_STATUS_PAGE || code == StreamInfoTask.ERROR_NO_STATUS_PAGE) {
			audio.lastBadHtml = url;
		} 
	}
}
