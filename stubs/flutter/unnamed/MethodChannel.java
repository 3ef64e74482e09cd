// Stand-in for the Flutter engine's MethodChannel (not rebuilt here): carries the Dart UI's calls
// to the handler that the app sets.
package unnamed;

public final class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  private MethodCallHandler handler;

  public void setMethodCallHandler(MethodCallHandler handler) {
    this.handler = handler;
  }

  /** A call from the Dart side; with no handler set it is not implemented, as in the engine. */
  public void invokeMethod(MethodCall call, Result result) {
    if (handler == null) result.notImplemented();
    else handler.onMethodCall(call, result);
  }
}
