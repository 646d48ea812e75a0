package com.mivorio.dev614087.app992430;

final class Audio549944$16 implements StreamInfoTask.AudioListener {
	final Audio549944 audio;
	final AudioItem item;

	Audio549944$16(Audio549944 audio549944, AudioItem audioItem) {
		audio = audio549944;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(AudioData data) {
		Audio549944.handleStreamInfo(audio, item, data);
	}

	@Override
	public final void onInfoFailed(String html, int code) {
		// Only codes -3 and -1 keep the error HTML. Other failure codes leave streamErrorHtml
		// unchanged.
		if (code == -3 || code == -1) {
			audio.streamErrorHtml = html;
		} 
	}
}
