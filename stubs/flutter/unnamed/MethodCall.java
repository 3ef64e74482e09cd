// Stand-in for the Flutter engine's MethodCall (not rebuilt here): one call from the Dart UI.
package unnamed;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }
}
