/*
 * Ends a lookup that has no track info, on the Audio549934 screen it holds. It removes the
 * progress dialog, nulls metadataTask and pendingItem, and shows the item's title and description
 * with the other fields blank. showingTrackInfo is set before showDialog(DIALOG_TRACK_INFO).
 */
package com.mivorio.dev614087.app992430;

final class Audio549944TrackInfoErrorRunnable implements Runnable {
	final Audio549934 audio;
	final AudioItem item;

	Audio549944TrackInfoErrorRunnable(Audio549934 audio549934, AudioItem audioItem) {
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio549934.DIALOG_TRACK_INFO);
	}
}
