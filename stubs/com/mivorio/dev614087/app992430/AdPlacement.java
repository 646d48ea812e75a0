package com.mivorio.dev614087.app992430;

/**
 * Stand-in for the ad service's placements (see {@link AdHelper}).
 */
public final class AdPlacement {
  private AdPlacement() {
  }

  public enum Type {
    CONTENT
  }
}
