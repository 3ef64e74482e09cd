/*
 * Covers the method calls that go through the system file picker: CSV export, backup and restore,
 * image picking with scaling, and saving a PDF. Each call opens a picker and answers nothing until
 * Harness.pick answers it with a file in the cache directory, so the call's own return value is
 * ignored. pick then returns the call's answer: null on success, or an error text.
 */
package com.prilelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class FileJobsTest extends Harness {
  /**
   * Writes the bytes to a file in the app's cache directory, replacing any earlier content.
   */
  private File file(String name, byte[] content) throws Exception {
    File file = new File(app.getCacheDir(), name);
    Files.write(file.toPath(), content);
    return file;
  }

  private File image(String name, int width, Bitmap.CompressFormat format) throws Exception {
    File file = file(name, new byte[0]);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Draws a blank bitmap that is width pixels wide and 20 high, compressed at quality 90.
      Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(format, 90, out);
    }
    return file;
  }

  @Test
  public void exportCsvQuotesFields() throws Exception {
    call("createDemoAccounts");
    call("saveEntry", "account", "demo-bank", "type", "in", "amount", 5000, "time", 1L, "excerpt", "Kopi, \"susu\"\nlagi");
    call("exportCsv");
    // Creates the empty destination file that the picker is answered with.
    File out = file("riwayat.csv", new byte[0]);
    assertNull(pick(out));
    // A limit of 2 splits off only the header and keeps the record's embedded newline in lines[1].
    String[] lines = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).split("\n", 2);
    assertEquals("waktu,akun,jenis,nominal,sumber,cuplikan", lines[0]);
    // The field holding a comma, quotes and a newline is quoted, with each inner quote doubled.
    // The empty source field shows up as nothing between two commas.
    assertTrue(lines[1], lines[1].endsWith(",Bank Demo,in,5000,,\"Kopi, \"\"susu\"\"\nlagi\"\n"));
  }

  @Test
  public void backupRestoresOverChangedDataAndRejectsOtherFiles() throws Exception {
    call("createDemoAccounts");
    call("saveEntry", "id", "e1", "account", "demo-bank", "type", "in", "amount", 5000, "time", 1L, "image", new byte[]{9});
    call("backup");
    File backup = file("backup.json", new byte[0]);
    pick(backup);
    // The snapshot text is saved before the data is changed, so it can be compared after the
    // restore.
    Object before = call("snapshot").toString();
    call("deleteEntry", "id", "e1");
    call("saveAccount", "id", "demo-bank", "name", "Lain");
    call("restore");
    // A JSON file that is not a backup is rejected, and the restore must then be started again.
    assertEquals("invalid: Bukan file cadangan PrileLio.", pick(file("note.json", "{\"account\":[]}".getBytes())));
    call("restore");
    assertNull(pick(backup));
    assertEquals(before, call("snapshot").toString());
    // The entry's image is restored along with the rest of the data.
    assertArrayEquals(new byte[]{9}, (byte[]) call("getImage", "id", "e1"));
  }

  @Test
  public void picksImagesScaledAndRejectsOtherFiles() throws Exception {
    call("pickLogo");
    // A small PNG logo comes back still in PNG form.
    byte[] logo = (byte[]) pick(image("logo.png", 30, Bitmap.CompressFormat.PNG));
    assertEquals("image/png", decode(logo).outMimeType);
    call("pickImage");
    BitmapFactory.Options photo = decode((byte[]) pick(image("wide.jpg", 3700, Bitmap.CompressFormat.JPEG)));
    // A 3700-pixel-wide JPEG comes back 925 pixels wide, which is 3700 divided by 4.
    assertEquals(List.of("image/jpeg", 925), List.of(photo.outMimeType, photo.outWidth));
    call("pickImage");
    assertEquals("invalid: Failed requirement.", pick(file("note.txt", "no image".getBytes())));
  }

  private static BitmapFactory.Options decode(byte[] bytes) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Reads only the header, so outMimeType and outWidth are filled without decoding any pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    return options;
  }

  @Test
  public void savePdfWritesTheBytesOnlyForAGoodName() throws Exception {
    assertEquals("invalid: Failed requirement.", call("savePdf", "filename", "a b.pdf", "bytes", new byte[1]));
    // 8388609 bytes is one byte over 8 MiB (8388608), and is rejected.
    assertEquals("invalid: Failed requirement.", call("savePdf", "filename", "a.pdf", "bytes", new byte[8388609]));
    call("savePdf", "filename", "faktur-01.pdf", "bytes", new byte[]{37, 80, 68, 70});
    // While the PDF's picker is still open, another picker call gets a state error.
    assertEquals("state: Tutup pemilih file sebelumnya.", call("exportCsv"));
    File pdf = file("faktur-01.pdf", new byte[0]);
    assertNull(pick(pdf));
    assertArrayEquals(new byte[]{37, 80, 68, 70}, Files.readAllBytes(pdf.toPath()));
    call("savePdf", "filename", "b.pdf", "bytes", new byte[]{1});
    // Cancelling the picker makes the call answer null.
    assertNull(pick(null));
  }
}
