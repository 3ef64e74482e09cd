// Stand-in for the Dart UI and the phone around the app (neither is here): it starts MainActivity
// under Robolectric from the launcher intent, listens on the event channel, connects
// TransactionListener with notification access on, then reads one JSON command a line from stdin
// and prints one JSON line for each answer, event, opened page and overlay card. See README.md.
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prilelio.app.MainActivity;
import com.prilelio.app.TransactionListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public final class Console {
  private ActivityController<MainActivity> controller;
  private TransactionListener listener;
  private Intent picker;
  private int waiting;

  public static void main(String[] args) {
    JUnitCore core = new JUnitCore();
    core.addListener(new TextListener(System.err));
    System.exit(core.run(Console.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    controller.get().eventChannel.listen(event -> print("event", event));
    // Turns on notification access by writing the setting directly; on Android the user grants it
    // in system settings.
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
      new ComponentName(app, TransactionListener.class).flattenToString());
    listener = Robolectric.buildService(TransactionListener.class).create().get();
    listener.onListenerConnected();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().isEmpty()) continue;
      try {
        command(new JSONObject(line));
        opened();
        // A picked file's work answers on the main thread: run it until it has.
        for (long end = System.currentTimeMillis() + 60000; waiting > 0 && picker == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
          shadowOf(Looper.getMainLooper()).idle();
        }
        card();
      } catch (Exception e) {
        print("console", e.toString());
      }
    }
  }

  private void command(JSONObject command) throws Exception {
    MainActivity activity = controller.get();
    if (command.has("method")) {
      waiting++;
      activity.methodChannel.invokeMethod(new MethodCall(command.getString("method"), dart(command.opt("args"))), new Result() {
        @Override public void success(Object result) { answered("success", result); }
        @Override public void error(String code, String message, Object details) { answered("error", Arrays.asList(code, message)); }
        @Override public void notImplemented() { answered("notImplemented", true); }
      });
    } else if (command.has("pick")) {
      // A JSON null for "pick" cancels the picker; a path answers it with that file.
      Intent data = command.isNull("pick") ? null : new Intent().setData(Uri.fromFile(new File(command.getString("pick")).getAbsoluteFile()));
      if (picker == null) throw new IllegalStateException("no picker is open");
      Intent request = picker;
      picker = null;
      shadowOf(activity).receiveResult(request, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    } else if (command.has("notify")) {
      JSONObject n = command.getJSONObject("notify");
      Notification notification = new Notification.Builder(activity, "capture")
        .setContentTitle(n.optString("title")).setContentText(n.optString("text")).build();
      long time = n.optLong("time", System.currentTimeMillis());
      // The same app, title and text is the same notification posted again: one id, one key.
      int id = Objects.hash(n.getString("package"), n.optString("title"), n.optString("text"));
      StatusBarNotification sbn = new StatusBarNotification(n.getString("package"), n.getString("package"), id, null,
        Process.myUid(), 0, notification, Process.myUserHandle(), null, time);
      ((ShadowNotificationListenerService) Shadow.extract(listener)).addActiveNotification(sbn);
      listener.onNotificationPosted(sbn);
    } else if (command.has("tap")) {
      for (View view : views(listener.overlayView)) {
        if (view instanceof CheckBox) ((CheckBox) view).setChecked(command.optBoolean("snippet"));
      }
      for (View view : views(listener.overlayView)) {
        if (!(view instanceof CheckBox) && view instanceof TextView && ((TextView) view).getText().toString().equals(command.getString("tap"))) {
          view.performClick();
          return;
        }
      }
      throw new IllegalStateException("no such button on the card");
    }
  }

  private void answered(String kind, Object value) {
    waiting--;
    print(kind, value);
  }

  /** Pages the app opened: a picker waits for "pick", the overlay page grants it, the app takes its own intents. */
  private void opened() {
    for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      String action = intent.getAction();
      if (MainActivity.class.getName().equals(intent.getComponent() != null ? intent.getComponent().getClassName() : null)) {
        // The app's own intents for MainActivity go to the running activity as a new intent.
        controller.newIntent(intent);
        print("opened", "MainActivity draftId=" + intent.getStringExtra("draftId"));
        continue;
      }
      // The overlay permission is granted as soon as its page opens; on Android the user must
      // switch it on there.
      if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action)) ShadowSettings.setCanDrawOverlays(true);
      if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_CREATE_DOCUMENT.equals(action)) picker = intent;
      print("opened", action);
    }
  }

  private void card() {
    if (listener.overlayView == null) return;
    List<String> texts = new ArrayList<>();
    for (View view : views(listener.overlayView)) {
      if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    }
    print("card", texts);
  }

  private static List<View> views(View root) {
    List<View> views = new ArrayList<>();
    if (root != null) views.add(root);
    for (int i = 0; i < views.size(); i++) {
      if (views.get(i) instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) views.get(i);
        for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
      }
    }
    return views;
  }

  private static void print(String kind, Object value) {
    try {
      System.out.println(new JSONObject().put(kind, json(value)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A Java value as JSON; bytes as {"base64": ...}. */
  private static Object json(Object value) throws JSONException {
    if (value == null) return JSONObject.NULL;
    if (value instanceof byte[]) return new JSONObject().put("base64", Base64.getEncoder().encodeToString((byte[]) value));
    if (value instanceof Collection) {
      JSONArray array = new JSONArray();
      for (Object item : (Collection<?>) value) array.put(json(item));
      return array;
    }
    if (!(value instanceof Map)) return value;
    JSONObject object = new JSONObject();
    for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) object.put(String.valueOf(entry.getKey()), json(entry.getValue()));
    return object;
  }

  /** JSON as the Dart side's values arrive: maps, lists, numbers, text, and {"base64": ...} as bytes. */
  private static Object dart(Object value) throws JSONException {
    if (value == JSONObject.NULL) return null;
    if (value instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(dart(((JSONArray) value).get(i)));
      return list;
    }
    if (!(value instanceof JSONObject)) return value;
    JSONObject object = (JSONObject) value;
    if (object.length() == 1 && object.has("base64")) return Base64.getDecoder().decode(object.getString("base64"));
    Map<String, Object> map = new LinkedHashMap<>();
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, dart(object.get(key)));
    }
    return map;
  }
}
