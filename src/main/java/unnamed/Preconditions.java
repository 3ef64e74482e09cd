/*
 * Throws state or argument exceptions with a message; neither method ever returns normally.
 */
package unnamed;

public final class Preconditions {
  public static void throwState(String message) {
    throw new IllegalStateException(message);
  }

  public static void throwArgument(String message) {
    throw new IllegalArgumentException(message);
  }
}
