package unnamed;

import android.content.Context;

/** One action, picked by id: 0 opens the database (for Lazy), 1 asks the Dart side to refresh. */
public final class IntentCallback implements Runnable {
  private final int id;
  private final Object target;

  public IntentCallback(int id, Object target) {
    this.id = id;
    this.target = target;
  }

  public Object invoke() {
    if (id == 0) return CashBlipDatabase.Companion.get((Context) target);
    ((EventChannel.EventSink) target).success("refresh");
    return null;
  }

  @Override
  public void run() {
    invoke();
  }
}
