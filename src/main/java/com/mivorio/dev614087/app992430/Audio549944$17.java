package com.mivorio.dev614087.app992430;

final class Audio549944$17 implements DialogCallback {
	final Audio549944 audio;
	final AudioItem item;

	Audio549944$17(Audio549944 audio549944, AudioItem audioItem) {
		audio = audio549944;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio549944.dismissLoadingDialog(audio);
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
		Audio549944.updateTrackInfo(audio);
		// The ready flag is set only after updateTrackInfo has filled the fields.
		audio.trackInfoReady = true;
		Audio549944.dismissPopupDialog(audio);
		audio.showDialog(2);
	}
}
