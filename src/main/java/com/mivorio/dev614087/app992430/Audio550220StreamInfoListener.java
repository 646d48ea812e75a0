/*
 * Bound to one AudioItem, it receives a StreamInfoTask result for an Audio549934 screen.
 * onAudioData passes the item with its data to showTrackInfo. onError shows nothing and at most
 * updates lastBadHtml.
 */
package com.mivorio.dev614087.app992430;

/**
 * Forwards stream results for one item to audio.
 */
final class Audio550220StreamInfoListener implements StreamInfoTask.AudioListener {
    final Audio549934 audio;
    final AudioItem item;

    Audio550220StreamInfoListener(Audio549934 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAudioData(AudioData audioData) {
        audio.showTrackInfo(item, audioData);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 are stored in lastBadHtml; any other code is dropped.
        if (code == StreamInfoTask.ERROR_BAD_STATUS_PAGE || code == StreamInfoTask.ERROR_NO_STATUS_PAGE)
            audio.lastBadHtml = url;
    }
}
