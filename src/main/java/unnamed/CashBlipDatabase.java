/*
 * Keeps the app's records in one SQLite file behind a single per-process helper from
 * Companion.get. Writes go through upsert and values, which map Java values to columns (numbers as
 * longs, byte arrays as blobs, null and JSON null as NULL). Reads go through rows, which turns
 * each cursor row into an ordered map. Saved entries and captured drafts share the entry table,
 * split by its draft flag, so each entry query and delete filters on it. savePending and restore
 * run in a transaction, so a failure leaves the tables as they were.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's store: accounts, entries (saved ones and captured drafts in one table), invoices, and
 * the dedupe keys of captured notifications. A mistake in the input is an IllegalArgumentException.
 */
public final class CashBlipDatabase extends SQLiteOpenHelper {
  public static final Companion Companion = new Companion();
  /**
   * These are the tables that backup writes and restore clears and refills, in this order; restore
   * needs a key for each one.
   */
  private static final String[] TABLES = {"account", "entry", "invoice", "seen"};

  /** One database a process. */
  public static final class Companion {
    private CashBlipDatabase instance;

    /**
     * It is synchronized so that two first calls at once cannot build two helpers; using the
     * application context keeps the helper from holding the caller's context.
     */
    public synchronized CashBlipDatabase get(Context context) {
      if (instance == null) instance = new CashBlipDatabase(context.getApplicationContext());
      return instance;
    }
  }

  private CashBlipDatabase(Context context) {
    super(context, "prilelio.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE account(id TEXT PRIMARY KEY, name TEXT NOT NULL)");
    // draft is 0 for a saved entry and 1 for a captured draft; account has no foreign key, so
    // saveEntry checks it itself.
    db.execSQL("CREATE TABLE entry(id TEXT PRIMARY KEY, account TEXT, type TEXT, amount INTEGER, excerpt TEXT,"
      + " time INTEGER NOT NULL, source TEXT, image BLOB, draft INTEGER NOT NULL DEFAULT 0)");
    // settled holds the time passed to settleInvoice and entry holds the linked saved entry's id;
    // both are NULL while the invoice is open.
    db.execSQL("CREATE TABLE invoice(id TEXT PRIMARY KEY, client TEXT NOT NULL, amount INTEGER NOT NULL, due,"
      + " logo BLOB, settled INTEGER, entry TEXT)");
    // A key here blocks later drafts that carry it, even after dismiss has removed the draft.
    db.execSQL("CREATE TABLE seen(key TEXT PRIMARY KEY)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  /** Accounts, saved entries, drafts and invoices, newest first. */
  public Map<String, Object> getSnapshot() {
    SQLiteDatabase db = getReadableDatabase();
    Map<String, Object> snapshot = new LinkedHashMap<>();
    snapshot.put("accounts", rows(db, "SELECT id, name FROM account ORDER BY rowid DESC"));
    // Only a hasImage flag is read, not the blob; rows turns it into a boolean, and loadImage
    // fetches the bytes.
    snapshot.put("entries", rows(db, "SELECT id, account, type, amount, excerpt, time, source, image IS NOT NULL AS hasImage"
      + " FROM entry WHERE draft = 0 ORDER BY time DESC"));
    snapshot.put("drafts", rows(db, "SELECT id, source, account, type, amount, excerpt, time FROM entry WHERE draft = 1 ORDER BY time DESC"));
    snapshot.put("invoices", rows(db, "SELECT id, client, amount, due, logo IS NOT NULL AS hasLogo, settled, entry"
      + " FROM invoice ORDER BY rowid DESC"));
    return snapshot;
  }

  public void createDemoAccounts() {
    SQLiteDatabase db = getWritableDatabase();
    // CONFLICT_IGNORE leaves an existing row with that id as it is, so repeated calls neither fail
    // nor rename the account.
    db.insertWithOnConflict("account", null, values("id", "demo-wallet", "name", "Dompet Demo"), SQLiteDatabase.CONFLICT_IGNORE);
    db.insertWithOnConflict("account", null, values("id", "demo-bank", "name", "Bank Demo"), SQLiteDatabase.CONFLICT_IGNORE);
  }

  public boolean hasAccount(String id) {
    return count(getReadableDatabase(), "SELECT COUNT(*) FROM account WHERE id = ?", id) > 0;
  }

  public void saveAccount(Map<String, Object> args) {
    upsert("account", (String) args.get("id"), values("name", required(args.get("name"), "Nama akun wajib diisi.")));
  }

  /** A new or changed saved entry; a draft's id turns that draft into a saved entry. */
  public void saveEntry(Map<String, Object> args) {
    // String.valueOf turns a missing account into "null", which hasAccount then rejects as
    // unknown.
    String account = String.valueOf(args.get("account"));
    if (!hasAccount(account)) throw new IllegalArgumentException("Akun tidak dikenal.");
    Object type = args.get("type");
    if (!"in".equals(type) && !"out".equals(type)) throw new IllegalArgumentException("Jenis harus in atau out.");
    // Setting draft to 0 here is what turns a draft row into a saved entry when its id is passed;
    // time and excerpt are stored as given, null included.
    ContentValues values = values("account", account, "type", type, "amount", amount(args.get("amount")),
      "time", args.get("time"), "excerpt", args.get("excerpt"), "draft", 0);
    // The image changes only when the key is present, so an edit without it keeps the stored blob.
    if (args.containsKey("image")) values.put("image", (byte[]) args.get("image"));
    upsert("entry", (String) args.get("id"), values);
  }

  public void deleteEntry(String id) {
    // The draft = 0 filter makes a draft's id delete nothing; drafts go through dismiss.
    getWritableDatabase().delete("entry", "id = ? AND draft = 0", new String[]{id});
  }

  /** Drops a draft; its dedupe keys stay, so its notification is not captured again. */
  public void dismiss(String id) {
    getWritableDatabase().delete("entry", "id = ? AND draft = 1", new String[]{id});
  }

  /** Stores the draft unless one of its keys was seen before; answers whether it stored it. */
  public boolean savePending(JSONObject draft, Set<String> dedupeKeys) throws JSONException {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (String key : dedupeKeys) {
        // Every key is checked before any is written; returning here skips
        // setTransactionSuccessful, so endTransaction rolls back.
        if (count(db, "SELECT COUNT(*) FROM seen WHERE key = ?", key) > 0) return false;
      }
      // If the entry insert throws (no id or time, or an id already in use), the seen keys written
      // just before are rolled back with it.
      for (String key : dedupeKeys) db.insertOrThrow("seen", null, values("key", key));
      db.insertOrThrow("entry", null, values("id", draft.getString("id"), "source", draft.opt("source"),
        "account", draft.opt("account"), "type", draft.opt("type"), "amount", draft.opt("amount"),
        "excerpt", draft.opt("excerpt"), "time", draft.getLong("time"), "draft", 1));
      db.setTransactionSuccessful();
      return true;
    } finally {
      db.endTransaction();
    }
  }

  /** Catat: the draft becomes a saved entry, its excerpt kept only when asked. */
  public void saveDraft(String id, boolean withExcerpt) {
    ContentValues values = values("draft", 0);
    if (!withExcerpt) values.putNull("excerpt");
    // This matches only draft rows, so a saved or unknown id changes nothing and raises no error.
    getWritableDatabase().update("entry", values, "id = ? AND draft = 1", new String[]{id});
  }

  public void saveInvoice(Map<String, Object> args) {
    ContentValues values = values("client", required(args.get("client"), "Nama klien wajib diisi."),
      "amount", amount(args.get("amount")), "due", args.get("due"));
    if (args.containsKey("logo")) values.put("logo", (byte[]) args.get("logo"));
    upsert("invoice", (String) args.get("id"), values);
  }

  public void settleInvoice(String id, String entry, long time) {
    SQLiteDatabase db = getWritableDatabase();
    if (entry != null && count(db, "SELECT COUNT(*) FROM entry WHERE id = ? AND draft = 0", entry) == 0) {
      throw new IllegalArgumentException("Transaksi tidak dikenal.");
    }
    // The entry check runs first, so an unknown entry fails before anything is written; zero
    // updated rows means there is no such invoice.
    if (db.update("invoice", values("settled", time, "entry", entry), "id = ?", new String[]{id}) == 0) {
      throw new IllegalArgumentException("Faktur tidak dikenal.");
    }
  }

  public void undoSettlement(String id) {
    getWritableDatabase().update("invoice", values("settled", null, "entry", null), "id = ?", new String[]{id});
  }

  public static byte[] loadImage(CashBlipDatabase database, String id) {
    return loadLogo(database.getReadableDatabase(), id, "entry");
  }

  /** The image of the row in table (logo for an invoice, image for an entry), or null. */
  public static byte[] loadLogo(SQLiteDatabase db, String id, String table) {
    // Any table other than invoice reads image; the table and column are spliced into the SQL, and
    // only id is bound.
    String column = table.equals("invoice") ? "logo" : "image";
    try (Cursor cursor = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE id = ?", new String[]{id})) {
      return cursor.moveToFirst() ? cursor.getBlob(0) : null;
    }
  }

  /** The saved entries' history, a header row first; a field with a comma, quote or line break is quoted. */
  public String exportCsv() {
    StringBuilder csv = new StringBuilder("waktu,akun,jenis,nominal,sumber,cuplikan\n");
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    for (Map<String, Object> row : rows(getReadableDatabase(), "SELECT e.time, a.name, e.type, e.amount, e.source, e.excerpt"
        + " FROM entry e LEFT JOIN account a ON a.id = e.account WHERE e.draft = 0 ORDER BY e.time DESC")) {
      // Putting an existing key keeps its place in the LinkedHashMap, so the formatted time stays
      // first; the pattern uses the default time zone.
      row.put("time", format.format(new Date((Long) row.get("time"))));
      String separator = "";
      for (Object value : row.values()) {
        String text = value == null ? "" : value.toString();
        // (?s) lets the check see line breaks, and inner quotes are doubled, so a"b,c becomes
        // "a""b,c".
        if (text.matches("(?s).*[,\"\r\n].*")) text = '"' + text.replace("\"", "\"\"") + '"';
        csv.append(separator).append(text);
        separator = ",";
      }
      csv.append('\n');
    }
    return csv.toString();
  }

  /** Every table as one JSON document, images and logos in Base64. */
  public String backup() throws JSONException {
    JSONObject backup = new JSONObject();
    for (String table : TABLES) {
      JSONArray rows = new JSONArray();
      for (Map<String, Object> row : rows(getReadableDatabase(), "SELECT * FROM " + table)) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> field : row.entrySet()) {
          Object value = field.getValue();
          // Blobs go out as Base64 text. A NULL column is left out, since JSONObject.put with null
          // removes the key, and restore then inserts it as NULL or its default.
          json.put(field.getKey(), value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value);
        }
        rows.put(json);
      }
      backup.put(table, rows);
    }
    return backup.toString();
  }

  /** Replaces everything with a backup, in one transaction; anything else is a mistake and changes nothing. */
  public void restore(String text) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      JSONObject backup = new JSONObject(text);
      for (String table : TABLES) {
        // A missing table key throws before that table is cleared, and the rollback restores any
        // table that was already cleared.
        JSONArray rows = backup.getJSONArray(table);
        db.delete(table, null, null);
        for (int i = 0; i < rows.length(); i++) {
          JSONObject row = rows.getJSONObject(i);
          ContentValues values = new ContentValues();
          for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = row.get(key);
            // Only image and logo are decoded; a non-string there throws ClassCastException, which
            // the catch below handles.
            values.putAll(values(key, key.equals("image") || key.equals("logo") ? Base64.getDecoder().decode((String) value) : value));
          }
          db.insertOrThrow(table, null, values);
        }
      }
      db.setTransactionSuccessful();
    } catch (JSONException | SQLException | ClassCastException e) {
      throw new IllegalArgumentException("Bukan file cadangan PrileLio.", e);
    } finally {
      db.endTransaction();
    }
  }

  private void upsert(String table, String id, ContentValues values) {
    SQLiteDatabase db = getWritableDatabase();
    // With an id, an update is tried first and zero changed rows means the row is new; for
    // example, saveAccount with id "a1" and no such row inserts "a1".
    if (id == null || db.update(table, values, "id = ?", new String[]{id}) == 0) {
      values.put("id", id != null ? id : UUID.randomUUID().toString());
      db.insertOrThrow(table, null, values);
    }
  }

  private static String required(Object value, String message) {
    // Refuses non-strings, empty text and whitespace-only text; "  Wallet " is stored as "Wallet".
    if (!(value instanceof String) || Strings.isBlank((String) value)) throw new IllegalArgumentException(message);
    return ((String) value).trim();
  }

  /** A whole number above 0. */
  private static long amount(Object value) {
    // Only an Integer or a Long counts: 42 passes, while 0, -3, 5.0 and "42" fail.
    if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() <= 0) {
      throw new IllegalArgumentException("Nominal harus bilangan bulat di atas 0.");
    }
    return ((Number) value).longValue();
  }

  private static long count(SQLiteDatabase db, String sql, String arg) {
    return DatabaseUtils.longForQuery(db, sql, new String[]{arg});
  }

  /** Column, value pairs; JSON null is null. */
  private static ContentValues values(Object... pairs) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < pairs.length; i += 2) {
      String key = (String) pairs[i];
      Object value = pairs[i + 1];
      // JSONObject.NULL is how org.json marks an explicit null, so it is stored as NULL just like
      // Java null.
      if (value == null || value == JSONObject.NULL) values.putNull(key);
      else if (value instanceof byte[]) values.put(key, (byte[]) value);
      else if (value instanceof Number) values.put(key, ((Number) value).longValue());
      else values.put(key, value.toString());
    }
    return values;
  }

  /** Each row as column to value; a has... column is a boolean. */
  private static List<Map<String, Object>> rows(SQLiteDatabase db, String sql) {
    List<Map<String, Object>> rows = new ArrayList<>();
    try (Cursor cursor = db.rawQuery(sql, null)) {
      while (cursor.moveToNext()) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          String name = cursor.getColumnName(i);
          int type = cursor.getType(i);
          // Each cell's type decides its value: NULL gives null, BLOB a byte array, INTEGER a Long
          // or, for a column named has..., a Boolean (1 gives true), and any other type a String.
          row.put(name, type == Cursor.FIELD_TYPE_NULL ? null
            : type == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(i)
            : type != Cursor.FIELD_TYPE_INTEGER ? cursor.getString(i)
            : name.startsWith("has") ? (Object) (cursor.getLong(i) != 0) : cursor.getLong(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }
}
