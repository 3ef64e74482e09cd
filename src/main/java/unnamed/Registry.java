package unnamed;

import java.util.Arrays;
import java.util.List;

/** What the listener and the activity hand each other while both run. */
public final class Registry {
  public static volatile EventSender eventSender;
  public static volatile NotificationScanner notificationScanner;
  public static volatile IntentCallback intentCallback;

  public static int coerceCapacity(int capacity) {
    return Math.max(capacity, 16);
  }

  public static <T> List<T> listOf(T[] items) {
    return Arrays.asList(items);
  }
}
