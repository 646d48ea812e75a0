/*
 * An immutable holder that TagReaderTask fills from MediaMetadataRetriever and the screens read
 * field by field; nothing here checks or trims the values.
 */
package com.mivorio.dev614087.app992430;

/** A track's tags as read from the file; any of them may be null. */
final class TrackInfo {
  final String title;
  final String artist;
  final String album;
  final String genre;
  final String year;

  TrackInfo(String title, String artist, String album, String genre, String year) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.genre = genre;
    this.year = year;
  }
}
