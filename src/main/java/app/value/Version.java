package app.value;

public final class Version {
  public Version(int major, int minor, int patch) {
  }
}
