/*
 * Receives the TrackInfo for one AudioItem and moves the Audio549934 screen from the progress
 * dialog to DIALOG_TRACK_INFO. Title and description always come from the item. Artist, year and
 * album come from the result and are blanked when it is null. Shoutcast is always blank.
 */
package com.mivorio.dev614087.app992430;

final class Audio550220TrackInfoListener implements DialogCallback {
    final Audio549934 audio;
    final AudioItem item;

    Audio550220TrackInfoListener(Audio549934 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 once track info arrives.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        // Cleared at once, so the screen holds no running lookup while the fields are written.
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoYear = result.year;
            audio.trackInfoAlbum = result.album;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // showingTrackInfo is set only after every info field has been assigned.
        audio.showingTrackInfo = true;
        // pendingItem is dropped only after the fields are set, just before the dialog is shown.
        audio.pendingItem = null;
        audio.showDialog(Audio549934.DIALOG_TRACK_INFO);
    }
}
