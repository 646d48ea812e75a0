package com.mivorio.dev614087.app992430;

/**
 * Shows dialog 2 with only the item's name and description.
 */
final class Audio550220$18 implements Runnable {
    final Audio550220 audio;
    final AudioItem item;

    Audio550220$18(Audio550220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio550220.access$4500(audio);
        Audio550220.access$4700(audio);
        audio.infoName = item.name;
        // Blank the fields so the previous item's track info does not show.
        audio.infoArtist = "";
        audio.infoTitle = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio550220.access$4300(audio);
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
