package com.mivorio.dev614087.app992430;

final class TrackInfoUpdater implements Runnable {
    final AudioItem item;
    final Audio549934 owner;

    TrackInfoUpdater(Audio549934 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as TrackInfoListener but without metadata. Here the pending item is cleared
        // before the info fields are filled.
        owner.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio549934.DIALOG_TRACK_INFO);
    }
}
