package com.mivorio.dev614087.app992430;

/**
 * Fills the info fields for one item and then shows dialog 2. Artist, album and genre are blanked
 * when trackinfo is null, so values from an earlier item never carry over.
 */
final class Audio550213$17 implements TrackInfoListener {
    Audio550213$17(Audio550213 audio550213, AudioItem audioitem) {
        audio = audio550213;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio550213.access$4500(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio550213.access$4300(audio);
        // Set before showDialog(2), which comes last.
        audio.showingInfo = true;
        Audio550213.access$4700(audio);
        audio.showDialog(2);
    }

    final Audio550213 audio;
    final AudioItem item;
}
