package com.mivorio.dev614087.app992430;

final class TrackInfoListener implements DialogCallback {
    final AudioItem item;
    final Audio549934 owner;

    TrackInfoListener(Audio549934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Closes dialog 3 and ends the fetch first. Null trackInfo leaves artist, album and year empty
        // rather than null. All fields are set before the scroll reset and showDialog(2).
        owner.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio549934.DIALOG_TRACK_INFO);
    }
}
