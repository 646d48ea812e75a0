package com.mivorio.dev614087.app992430;

final class TrackInfoListener implements DialogCallback {
    final AudioItem item;
    final Audio549951 owner;

    TrackInfoListener(Audio549951 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Closes dialog 3 and progress first. Null trackInfo leaves artist, album and genre empty
        // rather than null. All fields are set before applyTrackInfo and showDialog(2).
        owner.removeDialog(3);
        owner.hideProgress();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
