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
    public final void onError(String s, int i) {
        // Only these codes keep the message
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio549934 audio;
    final AudioItem item;
}
