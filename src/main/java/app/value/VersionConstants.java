package app.value;

import kotlin.KotlinVersion;

final class VersionConstants {
  private VersionConstants() {
  }

  /**
   * Builds a new KotlinVersion on each call; nothing is cached.
   */
  public static final KotlinVersion defaultVersion() {
    return new KotlinVersion(1, 9, 25);
  }

  public final static VersionConstants instance = new VersionConstants();
}
