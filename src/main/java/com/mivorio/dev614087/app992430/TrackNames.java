/*
 * The screens pass either a string id, such as the one from getDefaultId, or 0, and getName turns
 * it into text.
 */
package com.mivorio.dev614087.app992430;

import android.content.Context;

/**
 * The name the screens use for this app, e.g. as the subject of what they share.
 */
final class TrackNames {
  private TrackNames() {
  }

  /** @return the string id of the app's label (0 when the label is not a resource) */
  static int getDefaultId(Context context) {
    // labelRes is 0 when the label was given as a literal string rather than as a resource.
    return context.getApplicationInfo().labelRes;
  }

  /** @return the string {@code id}, or the app's label when {@code id} is 0 */
  static String getName(Context context, int id) {
    if (id != 0) {
      return context.getString(id);
    }
    // Asks the package manager for the label, which covers a literal label that has no string id.
    return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
  }
}
