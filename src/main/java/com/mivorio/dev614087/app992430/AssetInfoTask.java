/*
 * Supplies a bundled asset to the tag reader: TagReaderTask hands this the retriever and the
 * asset, and the asset's file descriptor goes in with its offset and length.
 */
package com.mivorio.dev614087.app992430;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset, opened by the screen with getAssets().openFd(). */
final class AssetInfoTask extends TagReaderTask<AssetFileDescriptor> {
  AssetInfoTask(DialogCallback callback) {
    super(callback);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
    // The asset is a slice of the APK: its offset and length pick it out. The descriptor may be
    // closed as soon as the retriever has it.
    try {
      retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    } finally {
      try {
        // Runs even when setDataSource throws, so the descriptor is not left open; that exception
        // still reaches the caller.
        asset.close();
      } catch (Exception e) {
        // Only frees the descriptor; the tags are read either way.
      }
    }
  }
}
