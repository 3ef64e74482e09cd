/*
 * Carries out the file work behind a picker result, then posts its answer to the main thread. work
 * picks by method name: exportCsv and backup write UTF-8 text to the picked uri, restore reads it
 * into the database, the two image methods compress it, and any other name writes the given bytes.
 * Any exception becomes an error answer instead of a value.
 */
package unnamed;

import android.net.Uri;

import com.prilelio.app.MainActivity;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;

/** Does the picked file's work for the method that opened the picker, then answers on the main thread. */
public final class FileWriteTask implements Runnable {
  /** A restored backup may be at most 64 MiB. */
  private static final int RESTORE_MAX = 67108864;
  private final String method;
  private final MainActivity activity;
  private final Uri uri;
  private final byte[] bytes;
  private final Result result;

  public FileWriteTask(String method, MainActivity activity, Uri uri, byte[] bytes, Result result) {
    this.method = method;
    this.activity = activity;
    this.uri = uri;
    this.bytes = bytes;
    this.result = result;
  }

  @Override
  public void run() {
    Object answer;
    try {
      answer = work(activity.getDatabase());
    } catch (Exception failure) {
      answer = failure;
    }
    // The lambda needs an effectively final copy of the answer.
    Object outcome = answer;
    activity.runOnUiThread(() -> {
      // pendingPicker is cleared before answering, on success and on failure alike.
      activity.pendingPicker = null;
      if (outcome instanceof Exception) MainActivity.answerError(result, (Exception) outcome);
      else result.success(outcome);
    });
  }

  private Object work(CashBlipDatabase database) throws IOException, JSONException {
    switch (method) {
      case "exportCsv":
        return write(database.exportCsv().getBytes(Charsets.UTF_8));
      case "backup":
        return write(database.backup().getBytes(Charsets.UTF_8));
      case "restore":
        database.restore(new String(activity.readUriBytes(uri, RESTORE_MAX), Charsets.UTF_8));
        return null;
      case "pickImage":
        return activity.compressImage(false, uri);
      case "pickLogo":
        return activity.compressImage(true, uri);
      default: // savePdf
        return write(bytes);
    }
  }

  private Object write(byte[] data) throws IOException {
    // "wt" truncates the target, so a shorter write leaves none of the old file's trailing bytes.
    try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
      out.write(data);
    }
    return null;
  }
}
