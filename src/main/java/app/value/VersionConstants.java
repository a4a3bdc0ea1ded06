package app.value;

final class VersionConstants {
  private VersionConstants() {
  }

  /**
   * Builds a new Version on each call; nothing is cached.
   */
  public static final Version defaultVersion() {
    return new Version(1, 9, 25);
  }

  public final static VersionConstants instance = new VersionConstants();
}
