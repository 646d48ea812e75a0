package com.mivorio.dev614087.app992430;

final class TrackInfoUpdater implements Runnable {
    final AudioItem item;
    final Audio549951 owner;

    TrackInfoUpdater(Audio549951 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as TrackInfoListener but without metadata. Here prepareTrackInfoDialog runs
        // before the info fields are filled.
        owner.removeDialog(3);
        owner.hideProgress();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
