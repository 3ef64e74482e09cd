/*
 * Gives every test the app in a started state: a fresh database, MainActivity launched from the
 * launcher intent, the event channel feeding events, and the notification listener created and
 * connected. call() sends one method call and returns whatever the handler answered during it.
 * pick() answers the picker a call opened, then runs the main looper until that call answers.
 * snapshot() and notification() build on these for the tests.
 */
package com.prilelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CashBlipDatabase;
import unnamed.MethodCall;
import unnamed.Result;

/** The app as its start joins it: MainActivity from the launcher, the Dart side listening, the listener connected. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  /**
   * A marker that no answer can equal, so a success with null is told apart from no answer yet.
   */
  static final Object PENDING = new Object();
  final Application app = RuntimeEnvironment.getApplication();
  final List<Object> events = new ArrayList<>();
  MainActivity activity;
  TransactionListener listener;
  /**
   * Set by the Result callbacks and shared by call() and pick().
   */
  Object answer;

  @Before
  public void start() throws Exception {
    // Clears the database companion's cached instance, so this test opens a new database instead
    // of the one an earlier test used.
    Field instance = CashBlipDatabase.Companion.getClass().getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(CashBlipDatabase.Companion, null);
    activity = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    // Listening starts before any call, so events gathers every event the test causes.
    activity.eventChannel.listen(events::add);
    listener = Robolectric.buildService(TransactionListener.class).create().get();
    listener.onListenerConnected();
  }

  /** A call through the method channel: its answer, "code: message" for an error, or PENDING. */
  Object call(String method, Object... pairs) {
    Map<String, Object> args = new LinkedHashMap<>();
    // Arguments alternate key and value. LinkedHashMap keeps them in the order given.
    for (int i = 0; i < pairs.length; i += 2) args.put((String) pairs[i], pairs[i + 1]);
    answer = PENDING;
    activity.methodChannel.invokeMethod(new MethodCall(method, args), new Result() {
      @Override public void success(Object result) { answer = result; }
      @Override public void error(String code, String message, Object details) { answer = code + ": " + message; }
      @Override public void notImplemented() { answer = "notImplemented"; }
    });
    // A call that waits on a picker returns PENDING here; its answer comes later through pick().
    return answer;
  }

  /** Answers the open picker with file (null cancels) and waits for the call's answer. */
  Object pick(File file) throws InterruptedException {
    // Takes the next intent the activity started, which is the picker to answer.
    Intent request = shadowOf(activity).getNextStartedActivity();
    answer = PENDING;
    shadowOf(activity).receiveResult(request, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
      file == null ? null : new Intent().setData(Uri.fromFile(file)));
    // Polls for up to about 10 seconds (2000 × 5 ms), idling the main looper each time. It returns
    // PENDING if no answer arrives.
    for (int i = 0; i < 2000 && answer == PENDING; i++) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return answer;
  }

  @SuppressWarnings("unchecked")
  List<Map<String, Object>> snapshot(String key) {
    // Throws ClassCastException if snapshot answered an error string rather than a map.
    return (List<Map<String, Object>>) ((Map<String, Object>) call("snapshot")).get(key);
  }

  StatusBarNotification notification(String pkg, String text, long time) {
    Notification notification = new Notification.Builder(app, "capture").setContentTitle("Info").setContentText(text).build();
    // The id is the text's hash code, so the same text from the same package gives the same
    // notification.
    return new StatusBarNotification(pkg, pkg, text.hashCode(), null, Process.myUid(), 0, notification, Process.myUserHandle(), null, time);
  }
}
