// Stand-in for the Flutter engine's FlutterActivity (not rebuilt here): an Activity whose engine,
// configured on create, holds the channels that the Dart UI talks through.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class PluginActivity extends Activity {
  public final MethodChannel methodChannel = new MethodChannel();
  public final EventChannel eventChannel = new EventChannel();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureFlutterEngine(methodChannel, eventChannel);
  }

  public void configureFlutterEngine(MethodChannel methods, EventChannel events) {}
}
