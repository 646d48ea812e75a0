/*
 * prepare passes a URI through untouched whatever the tag. toWebUri turns a typed address into an
 * http(s) URI or rejects it.
 */
package com.mivorio.dev614087.app992430;

import android.net.Uri;

/**
 * Prepares the URIs the web screen passes on.
 */
final class UrlHelper {
  private UrlHelper() {
  }

  /**
   * @param tag the caller's tag for the kind of link; it does not change the URI
   * @return the URI to hand to the intent
   */
  static Uri prepare(Uri uri, int tag) {
    return uri;
  }

  /**
   * @return the URI as an http(s) address: http and https unchanged, a URI without a scheme with
   *         http:// added
   * @throws IllegalArgumentException for any other scheme
   */
  static Uri toWebUri(Uri uri) {
    String scheme = uri.getScheme();
    if (scheme == null) {
      return Uri.parse("http://" + uri);
    }
    if (scheme.equals("http") || scheme.equals("https")) {
      return uri;
    }
    // Schemes such as mailto or ftp end here, so callers must expect the exception.
    throw new IllegalArgumentException("Not a web address: " + uri);
  }
}
