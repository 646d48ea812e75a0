/*
 * Pairs one AudioItem with a StreamInfoTask. onAudioData goes straight to showTrackInfo. onError
 * shows nothing and, for the bad or missing status page codes, stores the URL in the screen's
 * lastBadHtml.
 */
package com.mivorio.dev614087.app992430;

/**
 * Callback tied to one AudioItem; it hands each result back to the Audio549934 instance through
 * showTrackInfo.
 */
final class Audio550213StreamInfoListener implements StreamInfoTask.AudioListener {
    Audio550213StreamInfoListener(Audio549934 audio549934, AudioItem audioItem) {
        audio = audio549934;
        item = audioItem;
    }

    @Override
    public final void onAudioData(AudioData result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these codes keep the URL
        if (code == StreamInfoTask.ERROR_BAD_STATUS_PAGE || code == StreamInfoTask.ERROR_NO_STATUS_PAGE)
            audio.lastBadHtml = url;
    }

    final Audio549934 audio;
    final AudioItem item;
}
