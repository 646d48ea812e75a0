/*
 * Receives the TrackInfo for one AudioItem and replaces the Audio549934 screen's progress dialog
 * with DIALOG_TRACK_INFO. Title and description come from the item, and artist, album and year
 * come from the info.
 */
package com.mivorio.dev614087.app992430;

final class Audio549944TrackInfoListener implements DialogCallback {
	final Audio549934 audio;
	final AudioItem item;

	Audio549944TrackInfoListener(Audio549934 audio549934, AudioItem audioItem) {
		audio = audio549934;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// removeDialog discards the managed dialog, so a later lookup creates its progress dialog
		// anew.
		audio.removeDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// A null info still completes the flow. Artist, album and year become empty strings, so
		// dialog 2 never shows values left from an earlier track.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared whether or not info is null, so this path never fills the shoutcast field.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The ready flag is set only once the fields are filled and the scroll is back at the top.
		audio.showingTrackInfo = true;
		// pendingItem is dropped only once the fields are written, right before the dialog is
		// requested.
		audio.pendingItem = null;
		audio.showDialog(Audio549934.DIALOG_TRACK_INFO);
	}
}
