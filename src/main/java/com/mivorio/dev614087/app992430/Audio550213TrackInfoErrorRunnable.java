/*
 * Ends a lookup the way Audio550213TrackInfoListener does for a null TrackInfo. It removes the
 * progress dialog, nulls metadataTask and pendingItem, and writes the item's title and description
 * with empty tags. showingTrackInfo is raised just before showDialog(DIALOG_TRACK_INFO).
 */
package com.mivorio.dev614087.app992430;

/**
 * Used when no track info is available. It blanks every metadata field except title and
 * description, then shows dialog 2.
 */
final class Audio550213TrackInfoErrorRunnable implements Runnable {
    Audio550213TrackInfoErrorRunnable(Audio549934 audio549934, AudioItem audioItem) {
        audio = audio549934;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the dialog opens at the top instead of at an earlier item's scroll position.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio549934.DIALOG_TRACK_INFO);
    }

    final Audio549934 audio;
    final AudioItem item;
}
