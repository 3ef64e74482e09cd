/*
 * Builds insertion-ordered maps, presizing the table from the pair count.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilders {
  /** A hash map capacity that holds expectedSize entries without growing. */
  public static int mapCapacity(int expectedSize) {
    // Below 3 this adds one; otherwise it divides by the 0.75 load factor, so 12 gives 17.
    return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1f);
  }

  public static Map<Object, Object> mapOf(Pair[] pairs) {
    // coerceCapacity raises small results to 16; a later duplicate key overwrites the earlier
    // value.
    Map<Object, Object> map = new LinkedHashMap<>(Registry.coerceCapacity(mapCapacity(pairs.length)));
    for (Pair pair : pairs) map.put(pair.first, pair.second);
    return map;
  }

  public static Map<Object, Object> toMutableMap(Map<?, ?> map) {
    return new LinkedHashMap<>(map);
  }
}
