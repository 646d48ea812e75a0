/*
 * A subclass supplies only setDataSource for its kind of track. doInBackground reads the five tags
 * on the background thread, and onPostExecute passes the result to the callback on the main
 * thread.
 */
package com.mivorio.dev614087.app992430;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's tags with MediaMetadataRetriever and hands them to a {@link DialogCallback}:
 * null when the track can't be read.
 */
abstract class TagReaderTask<P> extends TrackInfoLoader<P, TrackInfo> {
  private final DialogCallback callback;

  TagReaderTask(DialogCallback callback) {
    this.callback = callback;
  }

  /** Points the retriever at the track. */
  abstract void setDataSource(MediaMetadataRetriever retriever, P track) throws Exception;

  @Override
  protected TrackInfo doInBackground(P... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first parameter is read. Any exception from the data source or from the
      // extraction turns into a null result.
      setDataSource(retriever, params[0]);
      return new TrackInfo(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    } catch (Exception e) {
      return null;
    } finally {
      try {
        // release runs on both the success and failure paths so the retriever's native resources
        // are freed either way.
        retriever.release();
      } catch (Exception e) {
        // Declared to throw only on newer SDKs; there is nothing left to free.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
