// Stand-in for the Flutter engine's MethodChannel.Result (not rebuilt here): the answer to one call.
package unnamed;

public interface Result {
  void success(Object result);

  void error(String code, String message, Object details);

  void notImplemented();
}
