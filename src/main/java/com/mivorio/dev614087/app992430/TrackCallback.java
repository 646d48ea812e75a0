/*
 * Passes stream-info results for one track back to its Audio549934 owner: data goes to
 * showTrackInfo, and only the two status-page errors record the URL in lastBadHtml.
 */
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
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL. Every other error code is ignored.
        if(code==StreamInfoTask.ERROR_BAD_STATUS_PAGE || code==StreamInfoTask.ERROR_NO_STATUS_PAGE){
            owner.lastBadHtml = url;
        }
    }
}
