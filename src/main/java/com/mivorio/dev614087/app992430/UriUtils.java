/*
 * Stateless scheme checks decide how a URI is handled. The string helpers turn URIs into text for
 * messages or into a dialable tel: URI.
 */
package com.mivorio.dev614087.app992430;

import android.net.Uri;

/**
 * Tests and display forms of the URIs the web screen meets.
 */
final class UriUtils {
  /** The longest URL {@link #shortenUrl} leaves whole. */
  private static final int MAX_DISPLAY_LENGTH = 60;

  private UriUtils() {
  }

  /** @return true for this app's own links (scheme {@code mivorio}) */
  static boolean isAppUri(Uri uri) {
    // A URI without a scheme gives null, which equals none of the strings, so it is never an app
    // or a local URI.
    return "mivorio".equals(uri.getScheme());
  }

  /** @return true for URIs the WebView loads itself: file (assets too), content, about, data, javascript */
  static boolean isLocalUri(Uri uri) {
    String scheme = uri.getScheme();
    return "file".equals(scheme) || "content".equals(scheme) || "about".equals(scheme)
        || "data".equals(scheme) || "javascript".equals(scheme);
  }

  /** @return the URL decoded, as a person reads it */
  static String getDisplayUrl(Uri uri) {
    return Uri.decode(uri.toString());
  }

  /** @return the URL, cut with an ellipsis when it is too long for a message */
  static String shortenUrl(String url) {
    // A long URL keeps its first 59 characters plus the ellipsis, so the result is exactly 60
    // characters.
    return url.length() <= MAX_DISPLAY_LENGTH ? url : url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
  }

  /** @return a tel: URI holding only the characters a dialer takes (digits and +*#,;) */
  static Uri toDialUri(Uri uri) {
    String number = uri.getSchemeSpecificPart();
    StringBuilder dialable = new StringBuilder();
    for (int i = 0; i < number.length(); i++) {
      char c = number.charAt(i);
      if ((c >= '0' && c <= '9') || "+*#,;".indexOf(c) >= 0) {
        dialable.append(c);
      }
    }
    // Uri.encode leaves + * , ; as typed but percent-encodes #, which would otherwise start a
    // fragment: "tel:+12 (34) 5#6" becomes "tel:+12345%236".
    return Uri.parse("tel:" + Uri.encode(dialable.toString(), "+*,;"));
  }
}
