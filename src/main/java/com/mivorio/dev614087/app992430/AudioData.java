/*
 * Holds the figures of one status reading in final fields, so an instance never changes after
 * construction. The constructor turns a null title into an empty one. The shared empty instance
 * has every count at zero, which marks the stream as offline.
 */
package com.mivorio.dev614087.app992430;

/**
 * One live stream's status as its SHOUTcast-style status page gives it. {@link #empty()} stands
 * for "no status" and is one shared instance, so callers compare it by identity.
 */
final class AudioData {
  /**
   * Every count is zero and the title is empty; empty() returns this object and never builds
   * another.
   */
  private static final AudioData EMPTY = new AudioData(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  /** Non-zero when the stream is online. */
  final int streamStatus;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String songTitle;

  AudioData(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.streamStatus = streamStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle != null ? songTitle : "";
  }

  static AudioData empty() {
    return EMPTY;
  }

  /** The current song's title; never null, empty when the server names none. */
  String getSongTitle() {
    return songTitle;
  }
}
