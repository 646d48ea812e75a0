/*
 * Ends a track-info lookup that has no result, on the Audio549934 screen it holds. It removes the
 * progress dialog, drops metadataTask and pendingItem, and writes the item's title and
 * description. It then resets the scroll to the top and raises showingTrackInfo before
 * showDialog(DIALOG_TRACK_INFO), which comes last.
 */
package com.mivorio.dev614087.app992430;

/**
 * Shows dialog 2 with only the item's name and description.
 */
final class Audio550220TrackInfoErrorRunnable implements Runnable {
    final Audio549934 audio;
    final AudioItem item;

    Audio550220TrackInfoErrorRunnable(Audio549934 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // Blank the fields so the previous item's track info does not show.
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio549934.DIALOG_TRACK_INFO);
    }
}
