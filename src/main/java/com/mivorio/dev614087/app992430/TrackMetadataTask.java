/*
 * Supplies the data source for TagReaderTask from a uri string.
 */
package com.mivorio.dev614087.app992430;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/** Reads the tags of a track by its uri: an http(s) URL or a local file path. */
final class TrackMetadataTask extends TagReaderTask<String> {
  TrackMetadataTask(DialogCallback callback) {
    super(callback);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, String uri) {
    // Network URLs go through the overload that takes request headers, here an empty map; anything
    // else is opened as a local path.
    if (URLUtil.isNetworkUrl(uri)) {
      retriever.setDataSource(uri, new HashMap<String, String>());
    } else {
      retriever.setDataSource(uri);
    }
  }
}
