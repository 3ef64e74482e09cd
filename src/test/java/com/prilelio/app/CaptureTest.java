/*
 * Drives TransactionListener with built notifications and reads the results back through the
 * "snapshot" method call. Before any draft can appear, consentAndMap must run: it creates the demo
 * accounts, approves the listener and maps two packages to them. The tests check how amounts and
 * in or out types are read, that numbers are masked in excerpts, which posts add no draft,
 * source-mapping rules, listener consent, scanning active notifications, and the overlay card's
 * buttons, timeout and screen-off close. Each post() moves the shared `time` field forward, so
 * notifications posted through it have distinct, rising post times.
 */
package com.prilelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.CheckBox;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;

public class CaptureTest extends Harness {
  /**
   * Starts at the wall clock, and post() adds 1000 ms before each use. The fixed times 1L, 2L and
   * 5L used elsewhere therefore lie far before every post() time.
   */
  private long time = System.currentTimeMillis();

  /**
   * The accounts must exist first: setSourceMapsKnownAppsToKnownAccounts shows that mapping to an
   * unknown account is rejected.
   */
  private void consentAndMap() {
    call("createDemoAccounts");
    call("requestListener", "approved", true);
    call("setSource", "package", "com.bca", "account", "demo-bank");
    call("setSource", "package", "com.gojek.gopay", "account", "demo-wallet");
  }

  /**
   * Posts the notification and reads the drafts list back. The first element is taken as the
   * newest draft, and null is returned when the list is empty.
   */
  private Map<String, Object> post(String pkg, String text) {
    listener.onNotificationPosted(notification(pkg, text, time += 1000));
    List<Map<String, Object>> drafts = snapshot("drafts");
    return drafts.isEmpty() ? null : drafts.get(0);
  }

  /**
   * Packs type, amount and excerpt so that one assertEquals compares all three. Callers use
   * subList(0, 2) or get(1) to ignore the excerpt.
   */
  private List<Object> draft(Map<String, Object> draft) {
    return Arrays.asList(draft.get("type"), draft.get("amount"), draft.get("excerpt"));
  }

  @Test
  public void notificationsBecomeDrafts() {
    // Before consent and mapping the drafts list stays empty, so post() returns null.
    assertNull(post("com.bca", "Pengeluaran IDR 5,000.00"));
    consentAndMap();
    // The excerpt is Harness's title "Info", a newline, then the text with the account number
    // replaced by bullets while the reference stays. "1,250,000.00" uses comma thousands and dot
    // decimals and is read as 1250000.
    assertEquals(Arrays.asList("out", 1250000L, "Info\nPengeluaran sebesar IDR 1,250,000.00 dari rekening •••• No. Ref: ABC123456"),
      draft(post("com.bca", "Pengeluaran sebesar IDR 1,250,000.00 dari rekening 1234567890 No. Ref: ABC123456")));
    assertEquals(Arrays.asList("in", 500000L), draft(post("com.bca", "Pemasukan IDR 500,000.00 ke 1234567890")).subList(0, 2));
    // Here dots group thousands, so "Rp42.000" gives 42000. The phone number after "CS" is masked
    // as well.
    assertEquals(Arrays.asList("out", 42000L, "Info\nPembayaran QRIS berhasil Rp42.000, CS ••••"),
      draft(post("com.gojek.gopay", "Pembayaran QRIS berhasil Rp42.000, CS 0812-3456-7890")));
    // With no direction word the type is null. The amount "1.250.000,00", with dot thousands and
    // comma decimals, still gives 1250000.
    assertEquals(Arrays.asList(null, 1250000L), draft(post("com.gojek.gopay", "Transfer Rp 1.250.000,00 berhasil")).subList(0, 2));
    // Two amounts in one text leave the amount null, but a draft is still created.
    assertNull(draft(post("com.gojek.gopay", "Transfer Rp 5.000 dan Rp 6.000")).get(1));
    // Taken here so the count after the posts below shows how many drafts they added.
    int drafts = snapshot("drafts").size();
    post("com.gojek.gopay", "Kode OTP 123456 untuk pembayaran Rp10.000");
    post("com.gojek.gopay", "Promo diskon bayar Rp10.000");
    post("com.gojek.gopay", "Saldo kamu Rp10.000");
    // A fixed time and the text's hash code as id make both posts of this object identical.
    StatusBarNotification same = notification("com.gojek.gopay", "Pembayaran Rp3.000", 5L);
    listener.onNotificationPosted(same);
    listener.onNotificationPosted(same);
    post("com.bca", "Transfer keluar Rp7.000. Ref ZZ998877");
    // Shares reference ZZ998877 with the previous post. It is posted directly with time 2L, not
    // through post(), so it is not read back.
    listener.onNotificationPosted(notification("com.bca", "Transfer masuk Rp7.000. Ref ZZ998877", 2L));
    // No source is mapped for id.dana, because consentAndMap maps only com.bca and
    // com.gojek.gopay.
    post("id.dana", "Pembayaran Rp15.000 berhasil");
    // Eight posts were made since the count and only two drafts are expected. The repeated
    // notification and the pair that shares a reference together account for those two.
    assertEquals(drafts + 2, snapshot("drafts").size());
    // events has gathered every event since Harness.start, so this counts the whole test.
    assertEquals(7, events.size());
  }

  @Test
  public void setSourceMapsKnownAppsToKnownAccounts() {
    call("createDemoAccounts");
    // Even a known account is rejected when the package is not one the app accepts.
    assertEquals("invalid: Failed requirement.", call("setSource", "package", "com.other", "account", "demo-bank"));
    assertEquals("invalid: Failed requirement.", call("setSource", "package", "ovo.id", "account", "none"));
    call("setSource", "package", "ovo.id", "account", "demo-bank");
    call("setSource", "package", "id.dana", "account", "demo-bank");
    // An empty account removes the mapping for id.dana, which was set just before.
    call("setSource", "package", "id.dana", "account", "");
    for (Map<String, Object> source : snapshot("sources")) {
      // Only ovo.id keeps an account; every other listed source, including id.dana, must show
      // null.
      assertEquals(source.toString(), source.get("package").equals("ovo.id") ? "demo-bank" : null, source.get("account"));
    }
  }

  @Test
  public void requestListenerStoresConsentAndOpensSettings() {
    // Lists another component ahead of the app's listener, joined with ':' as the setting stores
    // several components.
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
      "a.b/.C:" + new ComponentName(app, TransactionListener.class).flattenToString());
    // The string "yes" is not taken as approval, so the listener flag stays false.
    call("requestListener", "approved", "yes");
    assertEquals(false, ((Map<?, ?>) call("snapshot")).get("listener"));
    call("requestListener", "approved", true);
    assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    assertEquals(true, ((Map<?, ?>) call("snapshot")).get("listener"));
  }

  @Test
  public void scanActiveCountsNewDraftsOnlyWhenItCan() {
    // Before consent, the call answers with an error whose code is "state".
    assertTrue(((String) call("scanActive")).startsWith("state: Aktifkan"));
    consentAndMap();
    // The shadow exposes the list of active notifications that scanActive reads.
    ShadowNotificationListenerService shadow = Shadow.extract(listener);
    shadow.addActiveNotification(notification("com.bca", "Pemasukan IDR 9,000.00", 1L));
    shadow.addActiveNotification(notification("com.gojek.gopay", "Pembayaran Rp5.000", 1L));
    assertEquals(2, call("scanActive"));
    // A second scan over the same active notifications finds nothing new.
    assertEquals(0, call("scanActive"));
    assertTrue(events.isEmpty());
    listener.onListenerDisconnected();
    // After a disconnect the answer is a different state error.
    assertTrue(((String) call("scanActive")).startsWith("state: Android belum"));
  }

  /**
   * Looks in the card's last child row and returns the Button whose text matches, or null if none
   * does. Every child of that row is cast to Button.
   */
  private Button button(String label) {
    ViewGroup row = (ViewGroup) listener.overlayView.getChildAt(listener.overlayView.getChildCount() - 1);
    for (int i = 0; i < row.getChildCount(); i++) {
      if (((Button) row.getChildAt(i)).getText().toString().equals(label)) return (Button) row.getChildAt(i);
    }
    return null;
  }

  @Test
  public void overlayCardButtonsAndTimeout() {
    consentAndMap();
    call("setOverlay", "enabled", true);
    // Enabling the overlay opens the system page for the overlay permission.
    assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(app).getNextStartedActivity().getAction());
    post("com.bca", "Pengeluaran IDR 5,000.00");
    // Without the draw-overlays permission a draft still forms, but no card is shown.
    assertNull(listener.overlayView);
    ShadowSettings.setCanDrawOverlays(true);
    post("com.gojek.gopay", "Pembayaran Rp5.000 berhasil");
    assertNotNull(listener.overlayView);
    ((CheckBox) listener.overlayView.getChildAt(3)).setChecked(false);
    button("Catat").performClick();
    assertNull(listener.overlayView);
    Map<String, Object> entry = snapshot("entries").get(0);
    assertEquals(Arrays.asList("out", 5000L, null), Arrays.asList(entry.get("type"), entry.get("amount"), entry.get("excerpt")));
    // demo adds drafts, and a card appears for one of them.
    call("demo");
    button("Nanti").performClick();
    assertNull(listener.overlayView);
    post("com.gojek.gopay", "Transfer Rp 8.000 berhasil");
    // A draft with no type shows a card that has no "Catat" button.
    assertNull(button("Catat"));
    String id = null;
    for (Map<String, Object> draft : snapshot("drafts")) if (draft.get("amount").equals(8000L)) id = (String) draft.get("id");
    button("Edit").performClick();
    Intent edit = shadowOf(app).getNextStartedActivity();
    // "Edit" opens MainActivity and passes the draft's id as "draftId".
    assertEquals(List.of(MainActivity.class.getName(), id), List.of(edit.getComponent().getClassName(), edit.getStringExtra("draftId")));
    assertNull(listener.overlayView);
    post("com.gojek.gopay", "Pembayaran Rp9.000 berhasil");
    // The card closes by itself within 12 seconds of main-looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    assertNull(listener.overlayView);
    post("com.gojek.gopay", "Pembayaran Rp10.000 berhasil");
    assertNotNull(listener.overlayView);
    // The screen-off broadcast closes an open card once the main looper has run.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(listener.overlayView);
    assertFalse(events.isEmpty());
  }
}
