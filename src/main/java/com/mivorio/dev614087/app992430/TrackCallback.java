package com.mivorio.dev614087.app992430;

final class TrackCallback implements StreamInfoTask.AudioListener {
    final AudioItem item;
    final Audio549934 owner;

    TrackCallback(Audio549934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioData(AudioData audioData) {
        owner.showTrackInfo(item, audioData);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message. Every other error code is ignored.
        if(errorCode==-3 || errorCode==-1){
            owner.lastBadHtml = message;
        }
    }
}
