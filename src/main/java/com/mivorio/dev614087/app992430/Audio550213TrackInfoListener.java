/*
 * Completes a track-info lookup for the Audio549934 screen it holds. onTrackInfo removes the
 * progress dialog, clears metadataTask and writes the item's title and description plus the info's
 * tags into the trackInfo fields. It then clears pendingItem and calls
 * showDialog(DIALOG_TRACK_INFO).
 */
package com.mivorio.dev614087.app992430;

/**
 * Fills the info fields for one item and then shows dialog 2. Artist, album and year are blanked
 * when trackinfo is null, so values from an earlier item never carry over.
 */
final class Audio550213TrackInfoListener implements DialogCallback {
    Audio550213TrackInfoListener(Audio549934 audio549934, AudioItem audioItem) {
        audio = audio549934;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Blanked on both branches, so this path never shows a shoutcast value.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), which comes last.
        audio.showingTrackInfo = true;
        // pendingItem is cleared only on completion, after every field has been written.
        audio.pendingItem = null;
        audio.showDialog(Audio549934.DIALOG_TRACK_INFO);
    }

    final Audio549934 audio;
    final AudioItem item;
}
