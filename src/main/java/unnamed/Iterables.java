package unnamed;

import java.util.Collection;

public final class Iterables {
  /** The size of a collection, or 10 as a guess for other iterables. */
  public static int sizeOf(Iterable<?> items) {
    return items instanceof Collection ? ((Collection<?>) items).size() : 10;
  }
}
