package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class Lists {
  public static Object firstOrNull(List<?> list) {
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * The items joined by separator between prefix and postfix, each through transform. A null
   * argument takes its default (no prefix or postfix, the item's own text); defaultsMask is the
   * caller's mask of the arguments it left at their defaults.
   */
  public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function<Object, CharSequence> transform, int defaultsMask) {
    StringBuilder joined = new StringBuilder(prefix != null ? prefix : "");
    String between = "";
    for (Object item : items) {
      joined.append(between).append(transform != null ? transform.apply(item) : String.valueOf(item));
      between = separator.toString();
    }
    return joined.append(postfix != null ? postfix : "").toString();
  }

  public static <T> List<T> toList(Collection<T> items) {
    return new ArrayList<>(items);
  }
}
