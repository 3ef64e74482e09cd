package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Strings {
  /** The parts between any of the delimiters; an empty text is one empty part. */
  public static List<String> split(String text, char[] delimiters) {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      for (char delimiter : delimiters) {
        if (text.charAt(i) == delimiter) {
          parts.add(text.substring(start, i));
          start = i + 1;
          break;
        }
      }
    }
    parts.add(text.substring(start));
    return parts;
  }

  public static boolean isBlank(String text) {
    return text.chars().allMatch(Character::isWhitespace);
  }

  public static String take(String text, int count) {
    return text.length() <= count ? text : text.substring(0, count);
  }

  /** The text before the first delimiter, or all of it where there is none. */
  public static String substringBefore(String text, char delimiter) {
    int index = text.indexOf(delimiter);
    return index < 0 ? text : text.substring(0, index);
  }
}
