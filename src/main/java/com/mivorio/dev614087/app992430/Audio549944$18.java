package com.mivorio.dev614087.app992430;

final class Audio549944$18 implements Runnable {
	final Audio549944 audio;
	final AudioItem item;

	Audio549944$18(Audio549944 audio549944, AudioItem audioItem) {
		audio = audio549944;
		item = audioItem;
	}

	@Override // java.lang.Runnable
	public final void run() {
		audio.removeDialog(3);
		Audio549944.dismissLoadingDialog(audio);
		Audio549944.dismissPopupDialog(audio);
		audio.trackTitle = item.title; audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackGenre = ""; audio.trackComment = ""; audio.trackDescription = item.description;
		Audio549944.updateTrackInfo(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
