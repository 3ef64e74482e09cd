package unnamed;

public final class Numbers {
  /** The number, or null for text that is not one or does not fit a long. */
  public static Long parseLong(String text) {
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
