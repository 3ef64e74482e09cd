package unnamed;

public final class Preconditions {
  public static void checkState(String message) {
    throw new IllegalStateException(message);
  }

  public static void checkArgument(String message) {
    throw new IllegalArgumentException(message);
  }
}
