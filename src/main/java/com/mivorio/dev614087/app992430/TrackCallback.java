package com.mivorio.dev614087.app992430;

final class TrackCallback implements AudioDataLoader.AudioListener {
    final AudioItem item;
    final Audio549951 owner;

    TrackCallback(Audio549951 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioData(AudioData audioData) {
        owner.handleAudioData(item, audioData);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message. Every other error code is ignored.
        if(errorCode==-3 || errorCode==-1){
            owner.trackInfoError = message;
        }
    }
}
