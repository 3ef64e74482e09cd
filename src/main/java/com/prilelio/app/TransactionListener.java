/*
 * Reads bank notifications from configured source packages, parses a transaction (direction,
 * amount, excerpt, reference) from their title and text, saves it as a pending draft, and can show
 * a floating card asking the user to record it. onListenerConnected publishes helpers in Registry
 * and registers a screen-off receiver; disconnect and destroy clear them and remove the card. Only
 * a draft that is saved while emit is set runs the registered callback and showOverlay. The card
 * lives in overlayView, is dismissed by a delayed task on the main-thread handler, and is torn
 * down by removeOverlay.
 */
package com.prilelio.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONObject;

import unnamed.EventSender;
import unnamed.Strings;
import unnamed.Values;
import unnamed.Charsets;
import unnamed.Pair;
import unnamed.NotificationScanner;
import unnamed.IntentCallback;
import unnamed.Numbers;
import unnamed.CashBlipDatabase;
import unnamed.ErrorResult;
import unnamed.Texts;
import unnamed.ButtonClickListener;
import unnamed.OverlayDismisser;
import unnamed.MatchIterator;
import unnamed.ButtonAction;
import unnamed.Lists;
import unnamed.Registry;
import unnamed.EmptyList;
import unnamed.MapBuilders;
import unnamed.Preferences;
import unnamed.Mapper;
import unnamed.RegexMatchResult;
import unnamed.RegexRule;
import unnamed.ParsedTransaction;
import unnamed.Patterns;
import unnamed.CatchClickListener;
import unnamed.EditClickListener;
import unnamed.ScreenOffReceiver;

public final class TransactionListener extends NotificationListenerService {
  /**
   * Bound to the main looper so the dismiss task runs on the UI thread. This one instance both
   * posts and cancels that task.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The card currently attached to the window manager, or null. showOverlay adds no second card
   * while this is set, and removeOverlay resets it.
   */
  public LinearLayout overlayView;
  public final OverlayDismisser dismissOverlayTask = new OverlayDismisser(this);
  public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver(this);

  @Override public void onListenerConnected() {
    super.onListenerConnected();
    // These Registry fields expose this running service to other code. Disconnect and destroy null
    // them so no stale service stays reachable.
    Registry.eventSender = new EventSender(this);
    Registry.notificationScanner = new NotificationScanner(this, 0);
    IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    registerReceiver(screenOffReceiver, f);
  }

  @Override public void onListenerDisconnected() {
    Registry.eventSender = null;
    Registry.notificationScanner = null;
    // Disconnect and destroy can both reach this line. If the receiver is already unregistered,
    // the IllegalArgumentException is absorbed, and removeOverlay copes with a null view, so a
    // second teardown is harmless.
    try { unregisterReceiver(screenOffReceiver); } catch (IllegalArgumentException ignored) {}
    removeOverlay();
    super.onListenerDisconnected();
  }

  @Override public void onDestroy() {
    Registry.eventSender = null;
    Registry.notificationScanner = null;
    try { unregisterReceiver(screenOffReceiver); } catch (IllegalArgumentException ignored) {}
    removeOverlay();
    super.onDestroy();
  }

  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    // emit is true here, so a saved draft also triggers the callback and the overlay. With emit
    // false the draft is only stored.
    handleNotification(sbn, true);
  }

  /**
   * Returns true only when a pending draft was saved. The checks run in order: the package must
   * map to a source, the "consent" preference must be true, an account must be mapped, and the
   * notification must not be a group summary. Any failed check returns false, as does a parse with
   * no result or a failed save.
   */
  public final boolean handleNotification(StatusBarNotification sbn, boolean emit) {
    String source = Preferences.SOURCES.get(sbn.getPackageName());
    if (source == null) return false;
    SharedPreferences prefs = Preferences.get(this);
    if (!prefs.getBoolean("consent", false)) return false;
    String account = Preferences.accountFor(this, sbn.getPackageName());
    if (account == null) return false;
    Notification notification = sbn.getNotification();
    if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return false;
    Bundle extras = notification.extras;
    CharSequence titleText = extras.getCharSequence(Notification.EXTRA_TITLE);
    String title = titleText != null ? titleText.toString() : null;
    if (title == null) title = "";
    // Big text is preferred because it holds the expanded message; plain text is the fallback, and
    // null becomes "".
    CharSequence bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    if (bigText == null) bigText = extras.getCharSequence(Notification.EXTRA_TEXT);
    String text = bigText != null ? bigText.toString() : null;
    if (text == null) text = "";
    // Title and text without blanks or duplicates, one per line.
    List<Object> parts = new ArrayList<>();
    for (String part : Registry.listOf(new String[]{title, text})) {
      if (!Strings.isBlank(part)) parts.add(part);
    }
    // The LinkedHashSet drops text equal to the title while keeping its order. For example, title
    // "Transfer" with text "Transfer" gives the body "Transfer". The joined lines are cut to 2000
    // characters.
    String body = Strings.take(Lists.joinToString(Lists.toList(new LinkedHashSet<>(parts)), "\n", null, null, null, 62), 2000);
    ParsedTransaction parsed = null;
    // A body matching either the excluded or the ignored pattern leaves parsed null, so the method
    // returns false.
    if (!Patterns.excluded.matches(body) && !Patterns.ignored.matches(body)) {
      RegexMatchResult balMatch = null;
      // The balance-split pattern is tried only for package com.bca. Every other package, or a
      // com.bca body with no match, goes to the hint-based branch.
      if (Values.equals(sbn.getPackageName(), "com.bca")) {
        Matcher bcaMatcher = Patterns.balanceSplit.pattern.matcher(body);
        balMatch = bcaMatcher.find(0) ? new RegexMatchResult(bcaMatcher, body) : null;
      }
      if (balMatch != null) {
        // BCA: group 1 names the direction, group 2 holds the amount.
        Matcher match = balMatch.matcher;
        String amountText = balMatch.getGroupValues().get(2);
        Long amount = null;
        // The amount is parsed only when the text passes the digits pattern. The fraction after
        // '.' is dropped and commas are removed, so "1,250,000.00" becomes 1250000. Values below
        // 1, or at or above 10^15, become null.
        if (Patterns.digits.pattern.matcher(amountText).matches()) {
          amount = Numbers.parseLong(Texts.replace(Strings.substringBefore(amountText, '.'), ",", ""));
          if (amount != null && (amount < 1L || amount >= 1000000000000000L)) amount = null;
        }
        String kind = balMatch.getGroupValues().get(1);
        // A group 1 equal to "Pengeluaran", in any case, gives "out". Every other value, including
        // null, gives "in".
        String direction = kind != null && kind.equalsIgnoreCase("Pengeluaran") ? "out" : "in";
        String before = Patterns.sanitize(body.substring(0, match.start()));
        String after = Patterns.sanitize(body.substring(match.end()));
        // The matched text is kept as it is, while the text around it is sanitized. The excerpt is
        // capped at 460 characters.
        String excerpt = Strings.take(before + match.group() + after, 460);
        Matcher refMatcher = Patterns.reference.pattern.matcher(body);
        // The reference is group 1 of the first reference match, or null. A non-null reference
        // adds a second dedupe key below.
        String ref = refMatcher.find(0) ? new RegexMatchResult(refMatcher, body).getGroupValues().get(1) : null;
        parsed = new ParsedTransaction(direction, amount, excerpt, ref);
      } else {
        boolean debit = Patterns.debitHint.matches(body);
        boolean credit = Patterns.creditHint.matches(body);
        // Without a debit, credit or transfer hint, parsed stays null and the notification is
        // ignored.
        if (debit || credit || Patterns.transferHint.matches(body)) {
          Mapper toAmount = new Mapper();
          // Each amount match is mapped to a value. With two or more matches, the LinkedHashSet
          // collapses repeated values.
          Iterator<?> found = new MatchIterator(RegexRule.findAll(Patterns.amountPattern, body));
          Iterable<?> amounts;
          if (!found.hasNext()) {
            amounts = EmptyList.INSTANCE;
          } else {
            Object first = toAmount.invoke(found.next());
            if (!found.hasNext()) {
              amounts = Collections.singleton(first);
            } else {
              LinkedHashSet<Object> distinct = new LinkedHashSet<>();
              distinct.add(first);
              while (found.hasNext()) distinct.add(toAmount.invoke(found.next()));
              amounts = distinct;
            }
          }
          // The amount is only taken when all matches agree on one value.
          Object single;
          if (amounts instanceof List) {
            List<?> list = (List<?>) amounts;
            single = list.size() == 1 ? list.get(0) : null;
          } else {
            Iterator<?> it = amounts.iterator();
            if (it.hasNext()) {
              single = it.next();
              if (it.hasNext()) single = null;
            } else {
              single = null;
            }
          }
          // For example, two matches that both map to 50000 give a one-element set and an amount
          // of 50000. Matches of 50000 and 2500 leave the amount null, so the overlay asks for it.
          Long amount = (Long) single;
          Matcher refMatcher = Patterns.reference.pattern.matcher(body);
          String ref = refMatcher.find(0) ? new RegexMatchResult(refMatcher, body).getGroupValues().get(1) : null;
          StringBuilder clean = new StringBuilder();
          // A second pass over the amount matches builds the excerpt. Amounts stay as written and
          // the text between them is sanitized; index marks the end of the previous match.
          MatchIterator matches = new MatchIterator(RegexRule.findAll(Patterns.amountPattern, body));
          int index = 0;
          while (matches.hasNext()) {
            Matcher match = matches.next().matcher;
            clean.append(Patterns.sanitize(body.substring(index, match.start())));
            clean.append(match.group());
            index = match.end();
          }
          String excerpt = Strings.take(clean.append(Patterns.sanitize(body.substring(index))).toString(), 460);
          // The direction is null when both hints or neither match (for example, only a transfer
          // hint). A debit hint alone gives "out", and a credit hint alone gives "in".
          String direction = debit == credit ? null : debit ? "out" : "in";
          parsed = new ParsedTransaction(direction, amount, excerpt, ref);
        }
      }
    }
    if (parsed == null) return false;
    // A post time that is not positive is replaced by the current clock.
    final long time = sbn.getPostTime() > 0 ? sbn.getPostTime() : System.currentTimeMillis();
    // One key hashes the notification key with its time. When a reference exists, a second key
    // hashes package, account and reference. Both go to savePending with the draft.
    LinkedHashSet<String> dedupeKeys = new LinkedHashSet<>();
    dedupeKeys.add(sha256Hex(sbn.getKey() + ":" + time));
    String ref = parsed.reference;
    if (ref != null) {
      dedupeKeys.add(sha256Hex(sbn.getPackageName() + ":" + account + ":ref:" + ref));
    }
    // The id is a fresh random UUID on each call, so it cannot identify repeats; only the dedupe
    // keys relate drafts to each other.
    JSONObject draft = new JSONObject(MapBuilders.mapOf(new Pair[]{
      new Pair("id", UUID.randomUUID().toString()),
      new Pair("source", source),
      new Pair("account", account),
      new Pair("type", parsed.type),
      new Pair("amount", parsed.amount),
      new Pair("excerpt", parsed.excerpt),
      new Pair("time", time)
    }));
    Object outcome;
    try {
      // Any Throwable from the database, the callback or showOverlay becomes an ErrorResult. That
      // includes an overlay error after a successful save, which still makes the method return
      // false.
      boolean saved = CashBlipDatabase.Companion.get(this).savePending(draft, dedupeKeys);
      if (saved && emit) {
        IntentCallback cb = Registry.intentCallback;
        if (cb != null) cb.run();
        showOverlay(draft);
      }
      outcome = saved;
    } catch (Throwable e) {
      outcome = new ErrorResult(e);
    }
    return (Boolean) (outcome instanceof ErrorResult ? Boolean.FALSE : outcome);
  }

  /**
   * Returns without showing anything unless no card is shown, the "overlay" preference is on,
   * overlay permission is granted, the keyguard is unlocked and the screen is interactive. Errors
   * while building the card are rethrown unchecked, but an addView failure is swallowed and
   * overlayView stays null.
   */
  public final void showOverlay(JSONObject item) {
    try {
      SharedPreferences prefs = Preferences.get(this);
      if (overlayView != null) return;
      if (!prefs.getBoolean("overlay", false)) return;
      if (!Settings.canDrawOverlays(this)) return;
      if (getSystemService(KeyguardManager.class).isKeyguardLocked()) return;
      if (!getSystemService(PowerManager.class).isInteractive()) return;
      WindowManager wm = getSystemService(WindowManager.class);
      int ink = Color.rgb(19, 35, 49);
      int paper = Color.rgb(244, 242, 232);
      int lime = Color.rgb(185, 232, 91);
      String id = item.getString("id");
      Long amount = Values.optLong(item, "amount");
      String type = Values.optString(item, "type");
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(16), dp(12), dp(16), dp(8));
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(paper);
      bg.setCornerRadius(dp(14));
      bg.setStroke(dp(1), ink);
      card.setBackground(bg);
      card.setElevation(dp(8));
      // Uses id-ID integer grouping, so 1250000 is shown as "1.250.000".
      NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.forLanguageTag("id-ID"));
      String tLabel = Values.equals(type, "in") ? "Pemasukan" : Values.equals(type, "out") ? "Pengeluaran" : "Transaksi";
      card.addView(createLabel(this, ink, "PrileLio · Catat transaksi ini?", 15, true));
      // A null amount shows a prompt that the amount must be filled in, instead of a formatted
      // value.
      card.addView(createLabel(this, ink, amount == null ? tLabel + " · Nominal perlu diisi" : tLabel + " Rp" + fmt.format(amount.longValue()), 20, true));
      card.addView(createLabel(this, ink, item.getString("source"), 14, false));
      CheckBox includeSnippet = new CheckBox(this);
      includeSnippet.setText("Sertakan cuplikan");
      includeSnippet.setTextColor(ink);
      includeSnippet.setChecked(false);
      // The snippet checkbox and the "Catat" button appear only when both the amount and the type
      // are known. "Edit" and "Nanti" are always added.
      if (amount != null && type != null) card.addView(includeSnippet);
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      if (amount != null && type != null) {
        addActionButton(this, row, ink, lime, "Catat", true, new CatchClickListener(this, id, includeSnippet));
      }
      addActionButton(this, row, ink, lime, "Edit", false, new EditClickListener(this, id));
      addActionButton(this, row, ink, lime, "Nanti", false, new NotificationScanner(this, 1));
      card.addView(row);
      DisplayMetrics dm = getResources().getDisplayMetrics();
      // The width is the screen width minus 24dp, capped at 410dp. On a 360dp-wide screen that
      // gives 336dp.
      int width = Math.min(dm.widthPixels - dp(24), dp(410));
      // FLAG_NOT_FOCUSABLE leaves key input with the window below. FLAG_SECURE keeps the card out
      // of screenshots.
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        width,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SECURE,
        PixelFormat.TRANSLUCENT
      );
      params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      params.y = dp(20);
      try {
        wm.addView(card, params);
        // overlayView is set only after addView succeeds. The dismiss task is then scheduled for
        // 12 seconds later.
        overlayView = card;
        handler.postDelayed(dismissOverlayTask, 12000L);
      } catch (Throwable ignored) {}
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Each button has zero width and weight 1, so the buttons split the row equally, at a height of
   * 50dp. Only a primary button gets the lime tint.
   */
  public static final void addActionButton(TransactionListener service, LinearLayout row, int ink, int lime, String label, boolean primary, ButtonAction onClick) {
    Button b = new Button(service);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextColor(ink);
    if (primary) b.setBackgroundTintList(ColorStateList.valueOf(lime));
    b.setOnClickListener(new ButtonClickListener(onClick));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, service.dp(50), 1f);
    row.addView(b, params);
  }

  /**
   * setTextSize(float) takes sp units. Bold is applied with a null typeface family, which keeps
   * the default font.
   */
  public static final TextView createLabel(TransactionListener service, int color, String text, float size, boolean bold) {
    TextView v = new TextView(service);
    v.setText(text);
    v.setTextSize(size);
    v.setTextColor(color);
    if (bold) v.setTypeface(null, Typeface.BOLD);
    return v;
  }

  public final void removeOverlay() {
    // The pending dismiss task is cancelled first, so it cannot fire after this manual removal.
    handler.removeCallbacks(dismissOverlayTask);
    LinearLayout view = overlayView;
    if (view != null) {
      try { getSystemService(WindowManager.class).removeViewImmediate(view); } catch (Throwable ignored) {}
    }
    // overlayView is cleared even if removal threw, so a later showOverlay is not blocked.
    overlayView = null;
  }

  public final int dp(int value) {
    // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 14dp
    // at density 2.75 is 38.5, plus 0.5 is 39.0, giving 39px.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Hashes the UTF-8 bytes with SHA-256 and returns 64 lowercase hex characters. The Formatter
   * treats each byte as unsigned, so -1 becomes "ff".
   */
  public static String sha256Hex(String value) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] bytes = md.digest(value.getBytes(Charsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : bytes) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows checked exceptions unchanged without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final int DEFAULT_FLAG = 0;
}
