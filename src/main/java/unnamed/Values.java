package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public final class Values {
  public static Pair pair(Object first, Object second) {
    return new Pair(first, second);
  }

  public static boolean deepEquals(Object a, Object b) {
    return Objects.deepEquals(a, b);
  }

  public static boolean equals(Object a, Object b) {
    return Objects.equals(a, b);
  }

  /** The value under key, or null where it is missing or JSON null. */
  public static Long optLong(JSONObject json, String key) {
    return json.isNull(key) ? null : json.optLong(key);
  }

  public static String optString(JSONObject json, String key) {
    return json.isNull(key) ? null : json.optString(key);
  }

  /** Closes after a try block; a failure while closing is added to the one that ended it. */
  public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
    if (closeable == null) return;
    if (cause == null) {
      closeable.close();
      return;
    }
    try {
      closeable.close();
    } catch (Throwable closing) {
      cause.addSuppressed(closing);
    }
  }
}
