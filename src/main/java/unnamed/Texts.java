/*
 * Wraps String.replace, which replaces every literal occurrence rather than regex matches.
 */
package unnamed;

public final class Texts {
  public static String replace(String text, String old, String replacement) {
    return text.replace(old, replacement);
  }
}
