package com.mivorio.dev614087.app992430;

/**
 * Used when no track info is available. It blanks every metadata field except title and
 * description, then shows dialog 2.
 */
final class Audio550213$18 implements Runnable {
    Audio550213$18(Audio550213 audio550213, AudioItem audioitem) {
        audio = audio550213;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio550213.access$4500(audio);
        Audio550213.access$4700(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio550213.access$4300(audio);
        audio.showingInfo = true;
        audio.showDialog(2);
    }

    final Audio550213 audio;
    final AudioItem item;
}
