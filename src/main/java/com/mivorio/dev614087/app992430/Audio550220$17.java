package com.mivorio.dev614087.app992430;

final class Audio550220$17 implements DialogCallback {
    final Audio550220 audio;
    final AudioItem item;

    Audio550220$17(Audio550220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 once track info arrives.
     */
    @Override
    public final void onTrackInfo(SimpleRadioService.TrackInfo result) {
        audio.removeDialog(3);
        Audio550220.access$4500(audio);
        audio.infoName = item.name;
        if (result != null) {
            audio.infoArtist = result.artist;
            audio.infoTitle = result.title;
            audio.infoAlbum = result.album;
        } else {
            audio.infoArtist = "";
            audio.infoTitle = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio550220.access$4300(audio);
        // infoReady is set only after every info field has been assigned.
        audio.infoReady = true;
        Audio550220.access$4700(audio);
        audio.showDialog(2);
    }
}
