package com.mivorio.dev614087.app992430;

final class Audio549934$18 implements Runnable {
	final Audio549934 audio;
	final AudioItem item;

	Audio549934$18(Audio549934 audio549934, AudioItem audioItem) {
		audio = audio549934;
		item = audioItem;
	}

	@Override // java.lang.Runnable
	public final void run() {
		audio.removeDialog(3);
		Audio549934.dismissLoadingDialog(audio);
		Audio549934.dismissPopupDialog(audio);
		audio.trackTitle = item.title; audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackGenre = ""; audio.trackComment = ""; audio.trackDescription = item.description;
		Audio549934.updateTrackInfo(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
