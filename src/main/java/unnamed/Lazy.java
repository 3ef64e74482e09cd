package unnamed;

/** A value made by its initializer on first use, once. */
public final class Lazy {
  private IntentCallback initializer;
  private Object value;

  public Lazy(IntentCallback initializer) {
    this.initializer = initializer;
  }

  public synchronized Object get() {
    if (initializer != null) {
      value = initializer.invoke();
      initializer = null;
    }
    return value;
  }
}
