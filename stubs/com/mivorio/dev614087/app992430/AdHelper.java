package com.mivorio.dev614087.app992430;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load their ads from. It has no network and no ad SDK:
 * the ad container stays empty.
 */
public final class AdHelper {
  private AdHelper() {
  }

  /** Loads nothing: the container (which may be null) stays empty. */
  public static void loadAd(Activity activity, LinearLayout container, AdPlacement.Type type) {
  }

  /** Has no ads to refresh. */
  public static void refresh() {
  }
}
