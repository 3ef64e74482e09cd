/*
 * Routes Flutter platform-channel calls to a CashBlipDatabase, to shared preferences and to
 * Android settings screens, and answers each call through its Result or through answerError. Calls
 * that need a document go through startFilePicker: export, backup, restore, PDF saving, and image
 * and logo picks. startFilePicker keeps one pending picker, plus optional PDF bytes, as activity
 * state until onActivityResult hands them to a FileWriteTask on a new thread. The draftId field is
 * set from launch and new intents, reported by "snapshot" and cleared by "ackDraft". An event
 * channel installs Registry.intentCallback while Dart listens, and onNewIntent runs it when it is
 * set.
 */
package com.prilelio.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.EventSender;
import unnamed.Strings;
import unnamed.Values;
import unnamed.Pair;
import unnamed.NotificationScanner;
import unnamed.IntentCallback;
import unnamed.CashBlipDatabase;
import unnamed.FileWriteTask;
import unnamed.Lists;
import unnamed.Registry;
import unnamed.MethodCall;
import unnamed.Iterables;
import unnamed.Maps;
import unnamed.Lazy;
import unnamed.MapBuilders;
import unnamed.Preferences;
import unnamed.Preconditions;
import unnamed.PluginActivity;
import unnamed.Result;
import unnamed.MethodChannel;
import unnamed.EventChannel;

/**
 * Channel state lives in instance fields, so startFilePicker allows only one outstanding file
 * picker per activity.
 */
public final class MainActivity extends PluginActivity {

  /**
   * Request code that onActivityResult matches to recognize results from startFilePicker; results
   * with other codes are ignored here.
   */
  private static final int REQ_FILE = 441;
  /**
   * Wrapped in Lazy and read only through getDatabase, which casts the stored value to
   * CashBlipDatabase.
   */
  public final Lazy database = new Lazy(new IntentCallback(0, this));
  /**
   * Pairs the calling method name with its Result while a picker is open; while it is non-null,
   * further pickers are refused.
   */
  public Pair pendingPicker;
  /**
   * PDF bytes from "savePdf" that wait for the picker result; onActivityResult takes them and
   * clears the field.
   */
  public byte[] pendingBytes;
  /**
   * Id of a draft opened by intent; null when none is open.
   */
  public String draftId;

  /**
   * Menangani semua pemanggilan metode Flutter melalui platform channel.
   * Memetakan nama metode ke operasi database atau fitur asli Android.
   *
   * @param activity Aktivitas utama itu sendiri.
   * @param call Pemanggilan metode Flutter dengan nama dan argumen.
   * @param result Pemanggil yang menerima hasil operasi.
   */
  public static final void handleMethodCall(MainActivity activity, MethodCall call, Result result) {
    Map<String, Object> args;
    String method = call.method;
    Object rawArgs = call.arguments;
    // Non-Map arguments, including null, end up as the empty map below, so every args.get then
    // returns null.
    Map rawMap = rawArgs instanceof Map ? (Map) rawArgs : null;

    // Salin argumen ke peta baru dengan kunci berupa string
    Map converted;
    Set entries;
    if (rawMap != null && (entries = rawMap.entrySet()) != null) {
      // Keys are converted with String.valueOf, so a key 5 becomes "5"; if two keys convert to the
      // same string, the later entry overwrites the earlier one in this LinkedHashMap.
      converted = new LinkedHashMap(
        Registry.coerceCapacity(MapBuilders.mapCapacity(Iterables.sizeOf(entries)))
      );
      for (Object item : entries) {
        Map.Entry entry = (Map.Entry) item;
        Pair pair = Values.pair(String.valueOf(entry.getKey()), entry.getValue());
        converted.put(pair.first, pair.second);
      }
    } else {
      converted = null;
    }
    if (converted == null) {
      converted = Maps.EMPTY;
    }

    args = converted;

    // Failures inside the switch are turned into channel errors by answerError. These include a
    // ClassCastException from a wrongly typed argument and a NullPointerException from a missing
    // one that is unboxed or dereferenced.
    try {
      // A null method name makes this string switch throw NullPointerException, which answerError
      // reports as "failed".
      switch (method) {
        case "dismiss":
          activity.getDatabase().dismiss((String) args.get("id"));
          result.success(null);
          return;
        case "exportCsv":
          // Picker cases return without answering; startFilePicker stores the Result, which is
          // answered after the picker closes.
          activity.startFilePicker(method, "text/csv", "prilelio-riwayat.csv", result);
          return;
        case "deleteEntry":
          activity.getDatabase().deleteEntry((String) args.get("id"));
          result.success(null);
          return;
        case "createDemoAccounts":
          activity.getDatabase().createDemoAccounts();
          result.success(null);
          return;
        case "undoSettlement":
          activity.getDatabase().undoSettlement((String) args.get("id"));
          result.success(null);
          return;
        case "scanActive":
          // Consent is checked before the scanner, so without consent the caller gets the consent
          // message even when a scanner is registered; both failures answer with code "state".
          if (!Preferences.get(activity).getBoolean("consent", false)) {
            throw new IllegalStateException("Aktifkan akses notifikasi di PrileLio dulu.");
          } else {
            NotificationScanner scanner = Registry.notificationScanner;
            if (scanner == null) {
              throw new IllegalStateException(
                "Android belum menghubungkan akses notifikasi PrileLio."
              );
            } else {
              result.success(scanner.scan());
              return;
            }
          }
        case "restore":
          activity.startFilePicker(method, "application/json", null, result);
          return;
        case "pickImage":
          activity.startFilePicker(method, "image/*", null, result);
          return;
        case "getImage":
          result.success(
            CashBlipDatabase.loadImage(
              activity.getDatabase(),
              (String) args.get("id")
            )
          );
          return;
        case "ackDraft":
          // Comparing with the stored id keeps an acknowledgement for an older draft from clearing
          // a newer one set by onNewIntent.
          if (Values.deepEquals(activity.draftId, args.get("id"))) {
            activity.draftId = null;
          }
          result.success(null);
          return;
        case "saveInvoice":
          activity.getDatabase().saveInvoice(args);
          result.success(null);
          return;
        case "demo": {
          String draftId = UUID.randomUUID().toString();

          List accounts = (List) activity.getDatabase().getSnapshot().get("accounts");
          // The fallback is taken eagerly: if firstOrNull yields null, requireNonNull throws and
          // the call answers "failed", even when the demo account exists.
          Map fallbackAccount = (Map) Objects.requireNonNull(Lists.firstOrNull(accounts));

          int count = Preferences.get(activity).getInt("demoCount", 0);
          // The stored counter alternates the kind. Count 0 gives an outgoing 42000 entry on
          // "demo-wallet", count 1 an incoming 250000 entry on "demo-bank", and count 2 is
          // outgoing again.
          boolean incoming = count % 2 == 1;

          Object accountId = "demo-wallet";
          if (incoming) {
            accountId = "demo-bank";
          }

          // A demo id with no matching account is replaced by the first account's id.
          if (!activity.getDatabase().hasAccount((String) accountId)) {
            accountId = fallbackAccount.get("id");
          }

          // The counter is bumped before the draft is saved, so the next call flips direction even
          // if saving fails.
          Preferences.get(activity)
            .edit()
            .putInt("demoCount", count + 1)
            .apply();

          Pair[] pairs = new Pair[]{
            Values.pair("id", draftId),
            Values.pair("source", "Simulasi PrileLio"),
            Values.pair("account", accountId),
            Values.pair("type", incoming ? "in" : "out"),
            Values.pair("amount", incoming ? 250000 : 42000),
            Values.pair(
              "excerpt",
              incoming
                ? "Simulasi \u00b7 Transfer masuk Rp250.000"
                : "Simulasi \u00b7 Pembayaran QRIS berhasil Rp42.000"
            ),
            Values.pair("time", System.currentTimeMillis())
          };
          JSONObject draft = new JSONObject(MapBuilders.mapOf(pairs));
          // The draft is stored under its fresh UUID, passed as a one-element set, and is pushed
          // to the event sender only when one is registered.
          activity.getDatabase().savePending(
            draft,
            Collections.singleton(draftId)
          );
          EventSender sender = Registry.eventSender;
          if (sender != null) {
            sender.send(draft);
          }

          result.success(null);
          return;
        }
        case "invoiceLogo": {
          String logoId = (String) args.get("id");
          // Unlike getImage, the logo lookup goes through the readable SQLiteDatabase with the
          // fixed kind "invoice".
          SQLiteDatabase readableDatabase = activity.getDatabase().getReadableDatabase();
          result.success(
            CashBlipDatabase.loadLogo(
              readableDatabase,
              logoId,
              "invoice"
            )
          );
          return;
        }
        case "settleInvoice": {
          // A non-string entry, including a missing one, is passed as null; a missing "time"
          // throws NullPointerException when unboxed and answers "failed".
          Object entry = args.get("entry");
          activity.getDatabase().settleInvoice(
            (String) args.get("id"),
            entry instanceof String ? (String) entry : null,
            ((Number) args.get("time")).longValue()
          );
          result.success(null);
          return;
        }
        case "pickLogo":
          activity.startFilePicker(method, "image/*", null, result);
          return;
        case "requestListener":
          // Consent is stored only for an explicit Boolean true, but the listener settings screen
          // opens either way.
          if (Values.deepEquals(args.get("approved"), Boolean.TRUE)) {
            Preferences.get(activity).edit().putBoolean("consent", true).apply();
          }

          activity.startActivity(
            new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
          );
          result.success(null);
          return;
        case "saveAccount":
          activity.getDatabase().saveAccount(args);
          result.success(null);
          return;
        case "snapshot": {
          SharedPreferences pref = Preferences.get(activity);
          Map state = MapBuilders.toMutableMap(activity.getDatabase().getSnapshot());
          // The secure setting lists enabled listener components separated by ':'; a missing value
          // is treated as empty so the split below still works.
          String listeners = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
          if (listeners == null) {
            listeners = "";
          }

          // Layanan dianggap aktif hanya jika ada persetujuan dan terdaftar di sistem
          boolean listening = false;
          if (pref.getBoolean("consent", false)) {
            List enabled = Strings.split(listeners, new char[] { ':' });
            if (!enabled.isEmpty()) {
              Iterator iterator = enabled.iterator();
              while (iterator.hasNext()) {
                ComponentName component = ComponentName.unflattenFromString((String) iterator.next());
                // Each entry is parsed back to a ComponentName and compared with this app's
                // TransactionListener; the first match ends the search.
                if (Values.deepEquals(component, new ComponentName(activity, TransactionListener.class))) {
                  listening = true;
                  break;
                }
              }
            }
          }

          state.put("listener", listening);
          state.put("overlay", pref.getBoolean("overlay", false));
          // "overlay" is the stored choice and "overlayGranted" the actual system permission, so
          // the two can differ.
          state.put("overlayGranted", Settings.canDrawOverlays(activity));

          // Builds one map per known source in Preferences.SOURCES iteration order, each with the
          // account currently assigned through Preferences.accountFor.
          LinkedHashMap sources = Preferences.SOURCES;
          ArrayList sourceList = new ArrayList(sources.size());
          Iterator sourceIterator = sources.entrySet().iterator();

          while (sourceIterator.hasNext()) {
            Pair[] fields = new Pair[3];
            Map.Entry src = (Map.Entry) sourceIterator.next();
            String pkg = (String) src.getKey();
            String label = (String) src.getValue();
            fields[0] = Values.pair("package", pkg);
            fields[1] = Values.pair("label", label);
            fields[2] = Values.pair(
              "account",
              Preferences.accountFor(activity, pkg)
            );
            sourceList.add(MapBuilders.mapOf(fields));
          }

          state.put("sources", sourceList);
          String openDraft = activity.draftId;
          // The key is omitted, not set to null, when no draft is open.
          if (openDraft != null) {
            state.put("openDraft", openDraft);
          }

          result.success(state);
          return;
        }
        case "setOverlay": {
          // The preference is saved even when permission is missing; the system overlay screen for
          // this package opens only when enabling without permission.
          boolean enabled = Values.deepEquals(args.get("enabled"), Boolean.TRUE);
          Preferences.get(activity).edit().putBoolean("overlay", enabled).apply();
          if (enabled && !Settings.canDrawOverlays(activity)) {
            Uri packageUri = Uri.parse("package:" + activity.getPackageName());
            activity.startActivity(
              new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                packageUri
              )
            );
          }

          result.success(null);
          return;
        }
        case "setSource": {
          String pkg = (String) args.get("package");
          String account = (String) args.get("account");

          // The package must be a known source. An empty account is always allowed and clears the
          // mapping; any other account must exist in the database. A null account throws
          // NullPointerException here and answers "failed".
          if (!Preferences.SOURCES.containsKey(pkg) || account.length() != 0 && !activity.getDatabase().hasAccount(account)) {
            throw new IllegalArgumentException("Failed requirement.");
          }

          SharedPreferences.Editor editor = Preferences.get(activity).edit();
          if (account.length() == 0) {
            editor.remove("source:" + pkg);
          } else {
            editor.putString("source:" + pkg, account);
          }

          editor.apply();
          result.success(null);
          return;
        }
        case "backup":
          activity.startFilePicker(method, "application/json", "prilelio-cadangan.json", result);
          return;
        case "savePdf": {
          byte[] bytes = (byte[]) args.get("bytes");
          String filename = (String) args.get("filename");

          // 8388608 bytes is 8 MiB. The name must be 1 to 80 letters, digits, '_' or '-' followed
          // by ".pdf", so "invoice_01.pdf" passes, while "my invoice.pdf" or "../x.pdf" fail with
          // code "invalid".
          if (bytes.length <= 8388608 && Pattern.compile("[A-Za-z0-9_-]{1,80}\\.pdf").matcher(filename).matches()) {
            activity.startFilePicker(method, "application/pdf", filename, result);
            // The bytes wait in pendingBytes until onActivityResult passes them to the write task.
            activity.pendingBytes = bytes;
            return;
          }
          throw new IllegalArgumentException("Failed requirement.");
        }
        case "saveEntry":
          activity.getDatabase().saveEntry(args);
          result.success(null);
          return;
        default:
          break;
      }

      // Reached only for method names that match no case.
      result.notImplemented();
    } catch (Exception failure) {
      answerError(result, failure);
    }

  }

  /** Menjawab kegagalan dengan kode kanal: invalid, state, atau failed. */
  public static final void answerError(Result result, Exception failure) {
    // Argument and state failures pass their own message to Dart, with a fallback when it is null;
    // any other exception is answered with a fixed message, and its own message is not passed on.
    String message = failure.getMessage();
    if (failure instanceof IllegalArgumentException) {
      result.error("invalid", message != null ? message : "Periksa data yang dimasukkan.", null);
    } else if (failure instanceof IllegalStateException) {
      result.error("state", message != null ? message : "Tindakan tidak bisa diselesaikan.", null);
    } else {
      result.error("failed", "Tindakan tidak bisa diselesaikan. Coba lagi.", null);
    }
  }

  /**
   * Menghubungkan kanal Flutter: panggilan metode ke handleMethodCall, dan selama sisi Dart
   * mendengarkan, Registry.intentCallback mengirim peristiwa penyegaran.
   */
  @Override
  public final void configureFlutterEngine(MethodChannel methods, EventChannel events) {
    // Each call is handled with this activity, so handlers reach its database and picker state.
    methods.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    events.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink sink) {
        // Registry.intentCallback is replaced on each listen and cleared on cancel; onNewIntent
        // runs whatever callback is current.
        Registry.intentCallback = new IntentCallback(1, sink);
      }

      @Override
      public void onCancel(Object arguments) {
        Registry.intentCallback = null;
      }
    });
  }

  /** Mengembalikan instance basis data yang terkait dengan aktivitas ini. */
  public final CashBlipDatabase getDatabase() {
    // The cast assumes the Lazy's value is a CashBlipDatabase.
    return (CashBlipDatabase) this.database.get();
  }

  /**
   * Membuka pemilih file sistem untuk membuat dokumen baru atau membuka yang
   * sudah ada, kemudian mengembalikan hasilnya.
   *
   * @param method Nama metode yang memanggil pemilihan file.
   * @param mime Tipe MIME dokumen yang akan dibuat atau dibuka.
   * @param title Judul dokumen saat disimpan (null = membuka file yang ada).
   * @param result Pemanggil yang menerima hasil operasi.
   */
  public final void startFilePicker(String method, String mime, String title, Result result) {
    // A second call while pendingPicker is set reports through Preconditions.throwState; if that
    // throws inside handleMethodCall, its catch answers the new call.
    if (this.pendingPicker == null) {
      // A null title opens an existing document; a title creates a new one and is offered as the
      // suggested name through EXTRA_TITLE. Both limit the choice to openable documents of the
      // given MIME type.
      Intent intent = new Intent(title == null ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime);
      if (title != null) {
        intent.putExtra(Intent.EXTRA_TITLE, title);
      }

      this.startActivityForResult(intent, MainActivity.REQ_FILE);
      // pendingPicker is set once the picker activity is requested, so the result handler can find
      // the waiting call.
      this.pendingPicker = new Pair(method, result);
    } else {
      Preconditions.throwState("Tutup pemilih file sebelumnya.");
    }

  }

  /**
   * Menerima hasil dari pemilih file dan memproses URI terpilih di thread
   * terpisah.
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result with the matching code but no pending picker is ignored.
    if (requestCode == MainActivity.REQ_FILE) {
      Pair picker = this.pendingPicker;
      if (picker != null) {
        String method = (String) picker.first;
        Result result = (Result) picker.second;
        byte[] payload = this.pendingBytes;
        // The bytes are cleared for every picker result, so bytes from a cancelled "savePdf" are
        // not reused by a later picker; for other methods the payload is null.
        this.pendingBytes = null;
        Uri uri = data != null ? data.getData() : null;
        // On cancel or a missing URI the picker is cleared and the call answers null. On success
        // pendingPicker is left set here and the write runs off the main thread.
        if (resultCode == RESULT_OK && uri != null) {
          (new Thread(new FileWriteTask(method, this, uri, payload, result))).start();
        } else {
          this.pendingPicker = null;
          result.success(null);
        }
      }
    }

  }

  /** Menginisialisasi aktivitas dan menyimpan nilai draf ID dari intent. */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // A launch intent without the extra leaves draftId null.
    this.draftId = this.getIntent().getStringExtra("draftId");
    super.onCreate(savedInstanceState);
  }

  /** Memperbarui intent dan ID draf saat aktivitas menerima intent baru. */
  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest intent.
    this.setIntent(intent);
    String newDraftId = intent.getStringExtra("draftId");
    // A new intent without the extra keeps the current draftId instead of clearing it.
    this.draftId = newDraftId != null ? newDraftId : this.draftId;
    // The callback runs only while the event stream is listened to; with no listener nothing
    // happens here.
    IntentCallback callback = Registry.intentCallback;
    if (callback != null) {
      callback.run();
    }

  }

  /**
   * Mengompresi gambar dari URI yang diberikan.
   * Gambar dibaca, diubah ukuran, dan dikompresi ke JPEG atau PNG.
   *
   * @param icon Apakah kompresi untuk ikon atau gambar biasa.
   * @param uri URI gambar yang akan dibaca dan dikompresi.
   */
  public final byte[] compressImage(boolean icon, Uri uri) throws IOException {
    // Input is capped at 20971520 bytes (20 MiB) before decoding.
    int sourceMax = 20971520;
    byte[] bytes = this.readUriBytes(uri, sourceMax);
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first decode reads only the image bounds; zero or negative bounds mean the bytes did not
    // decode as an image, and the call fails through Preconditions.throwArgument.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (options.outWidth > 0 && options.outHeight > 0) {
      options.inJustDecodeBounds = false;
      // Example: a 4000x3000 photo with the 1800 limit gives 4000/1 and then 4000/2 = 2000, both
      // above 1800, then 4000/4 = 1000, so it decodes at inSampleSize 4; icons use a 720 limit.
      options.inSampleSize = 1;

      // Gandakan faktor sampel sampai sisi terpanjang tidak melebihi batas
      for (int maximum = icon ? 720 : 1800; Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maximum; options.inSampleSize *= 2) {
      }

      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      if (bitmap != null) {
        try {
          // Icons try lossless PNG first and keep it only when it is at most 1048576 bytes (1
          // MiB); larger icons fall through to JPEG like other images.
          if (icon) {
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOut)) {
              throw new IllegalStateException("Check failed.");
            }
            if (pngOut.size() <= 1048576) {
              bytes = pngOut.toByteArray();
              return bytes;
            }
          }

          // Quality steps down 90, 75, 55, 35 until the JPEG fits in 1 MiB; if even 35 is too
          // large, the call fails with "Gambar terlalu besar.".
          Iterator qualities = Registry.listOf(new Integer[]{90, 75, 55, 35}).iterator();

          ByteArrayOutputStream jpegOut;
          do {
            if (!qualities.hasNext()) {
              throw new IllegalStateException("Gambar terlalu besar.");
            }

            int quality = ((Number) qualities.next()).intValue();
            jpegOut = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegOut)) {
              throw new IllegalStateException("Check failed.");
            }
          } while (jpegOut.size() > 1048576);

          bytes = jpegOut.toByteArray();
        } finally {
          // The bitmap is recycled on every exit from the compression steps, including thrown
          // failures.
          bitmap.recycle();
        }

        return bytes;
      }
      // A null bitmap after valid bounds fails through Preconditions.throwState.
      Preconditions.throwState("Required value was null.");
      return null;
    }
    Preconditions.throwArgument("Failed requirement.");
    return null;
  }

  /**
   * Membaca isi file dari URI sebagai array byte, dengan batas ukuran
   * maksimum untuk mencegah penggunaan memori yang berlebihan.
   *
   * @param uri URI file yang akan dibaca.
   * @param max Ukuran maksimum dalam byte yang diizinkan.
   */
  public final byte[] readUriBytes(Uri uri, int max) throws IOException {
    // openInputStream can return null; that case fails through Preconditions.throwState below.
    InputStream input = this.getContentResolver().openInputStream(uri);

    if (input != null) {
      Throwable failure = null;

      byte[] content;
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        while (true) {
          int read = input.read(buffer);
          if (read == -1) {
            content = output.toByteArray();
            break;
          }

          // The limit is checked before each chunk is written, so the output never holds more than
          // max bytes. A stream of exactly max bytes passes; one more byte fails with
          // IllegalArgumentException.
          if (output.size() + read > max) {
            throw new IllegalArgumentException("Failed requirement.");
          }

          output.write(buffer, 0, read);
        }
      } catch (Throwable caught) {
        failure = caught;
        // The failure is rethrown unchanged and is also handed to Values.closeFinally, which the
        // finally block runs on every exit.
        throw caught;
      } finally {
        Values.closeFinally(input, failure);
      }

      return content;
    }
    Preconditions.throwState("Required value was null.");
    return null;
  }

}
