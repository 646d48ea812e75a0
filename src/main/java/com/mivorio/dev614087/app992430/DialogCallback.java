package com.mivorio.dev614087.app992430;

/** Receives a track information lookup's result on the main thread. */
interface DialogCallback {
  /** @param info the track's tags, or null when they could not be read */
  void onTrackInfo(TrackInfo info);
}
