package app.value;

public final class Pair {
  public Pair(Object first, Object second) {
  }
}
