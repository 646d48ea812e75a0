package com.mivorio.dev614087.app992430;

final class Audio549934$17 implements DialogCallback {
	final Audio549934 audio;
	final AudioItem item;

	Audio549934$17(Audio549934 audio549934, AudioItem audioItem) {
		audio = audio549934;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio549934.dismissLoadingDialog(audio);
		audio.trackTitle = item.title;
		// A null info still completes the flow. Artist, album and genre become empty strings, so
		// dialog 2 never shows values left from an earlier track.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio549934.updateTrackInfo(audio);
		// The ready flag is set only after updateTrackInfo has filled the fields.
		audio.trackInfoReady = true;
		Audio549934.dismissPopupDialog(audio);
		audio.showDialog(2);
	}
}
