package com.mivorio.dev614087.app992430;

/**
 * Callback tied to one AudioItem; it hands each result back to the Audio550213 instance through
 * access$2900.
 */
final class Audio550213$16 implements Dispatcher.Callback {
    Audio550213$16(Audio550213 audio550213, AudioItem audioitem) {
        audio = audio550213;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult result) {
        com.mivorio.dev614087.app992430.Audio550213.access$2900(audio, item, result);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only these codes keep the message
        if (i == -3 || i == -1)
            audio.statusMessage = s;
    }

    final Audio550213 audio;
    final AudioItem item;
}
