// Stand-in for the Flutter engine's EventChannel (not rebuilt here): carries the app's events out
// to the Dart UI while it listens.
package unnamed;

public final class EventChannel {
  public interface EventSink {
    void success(Object event);
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private StreamHandler handler;

  public void setStreamHandler(StreamHandler handler) {
    this.handler = handler;
  }

  /** The Dart side starts listening. */
  public void listen(EventSink events) {
    handler.onListen(null, events);
  }

  /** The Dart side stops listening. */
  public void cancel() {
    handler.onCancel(null);
  }
}
