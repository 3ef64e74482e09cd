/*
 * Exercises the method-channel calls that read and change stored data: accounts, entries with
 * images, demo drafts and invoices. It also covers how a draft id opened by intent reaches the
 * Dart side. Every test starts on the empty database that Harness gives it and reads its results
 * through "snapshot".
 */
package com.prilelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import unnamed.Registry;

public class DataJobsTest extends Harness {
  @Test
  public void startJoinsTheChannelsAndDraftsReachTheDartSide() {
    assertTrue(((Map<?, ?>) call("snapshot")).containsKey("sources"));
    // The handler answers notImplemented to an unknown method name.
    assertEquals("notImplemented", call("nope"));
    // An intent with a draftId sends a "refresh" event and records the id as openDraft.
    activity.onNewIntent(new Intent().putExtra("draftId", "d1"));
    assertEquals(List.of("refresh"), events);
    // Only the matching id clears openDraft; "other" leaves "d1" in place.
    call("ackDraft", "id", "other");
    assertEquals("d1", ((Map<?, ?>) call("snapshot")).get("openDraft"));
    call("ackDraft", "id", "d1");
    assertNull(((Map<?, ?>) call("snapshot")).get("openDraft"));
    activity.eventChannel.cancel();
    // Cancelling the event stream clears Registry.intentCallback.
    assertNull(Registry.intentCallback);
  }

  @Test
  public void accounts() {
    call("createDemoAccounts");
    // A second call adds no accounts; the count stays at two.
    call("createDemoAccounts");
    assertEquals(2, snapshot("accounts").size());
    // A name of only spaces counts as empty.
    assertEquals("invalid: Nama akun wajib diisi.", call("saveAccount", "name", " "));
    // Giving an existing id renames demo-bank, while the call without an id creates a new account.
    call("saveAccount", "id", "demo-bank", "name", "BCA");
    call("saveAccount", "name", "Tunai");
    List<Map<String, Object>> accounts = snapshot("accounts");
    // The test expects the new account first and the renamed demo-bank second.
    assertEquals("Tunai", accounts.get(0).get("name"));
    assertEquals("BCA", accounts.get(1).get("name"));
  }

  @Test
  public void entries() {
    call("createDemoAccounts");
    assertEquals("invalid: Akun tidak dikenal.", call("saveEntry", "account", "x", "type", "in", "amount", 5, "time", 1L));
    // Only "in" and "out" are accepted as types, so "both" is rejected.
    assertTrue(((String) call("saveEntry", "account", "demo-bank", "type", "both", "amount", 5, "time", 1L)).startsWith("invalid"));
    assertTrue(((String) call("saveEntry", "account", "demo-bank", "type", "in", "amount", 0, "time", 1L)).startsWith("invalid"));
    // The amount must be a positive whole number: both 0 and 2.5 are rejected.
    assertTrue(((String) call("saveEntry", "account", "demo-bank", "type", "in", "amount", 2.5, "time", 1L)).startsWith("invalid"));
    call("saveEntry", "id", "e1", "account", "demo-bank", "type", "in", "amount", 5000, "time", 1L, "image", new byte[]{1, 2});
    assertEquals(true, snapshot("entries").get(0).get("hasImage"));
    assertArrayEquals(new byte[]{1, 2}, (byte[]) call("getImage", "id", "e1"));
    // Saving again under id e1 replaces that entry, so one entry remains with amount 7000.
    call("saveEntry", "id", "e1", "account", "demo-bank", "type", "out", "amount", 7000, "time", 2L);
    assertEquals(7000L, snapshot("entries").get(0).get("amount"));
    call("deleteEntry", "id", "e1");
    assertTrue(snapshot("entries").isEmpty());
    // Deleting an entry removes its image too.
    assertNull(call("getImage", "id", "e1"));
  }

  @Test
  public void demoDraftsAreSavedOrDismissed() {
    // Without the demo accounts the demo call fails with the code "failed".
    assertEquals("failed: Tindakan tidak bisa diselesaikan. Coba lagi.", call("demo"));
    call("createDemoAccounts");
    call("demo");
    call("demo");
    List<Map<String, Object>> drafts = snapshot("drafts");
    // The test does not fix the order of the two drafts, so the type of the first decides which is
    // the wallet draft.
    Map<String, Object> wallet = drafts.get(drafts.get(0).get("type").equals("out") ? 0 : 1);
    Map<String, Object> bank = drafts.get(drafts.get(0).get("type").equals("out") ? 1 : 0);
    assertEquals(List.of("demo-wallet", 42000L), List.of(wallet.get("account"), wallet.get("amount")));
    assertEquals(List.of("demo-bank", 250000L, "in"), List.of(bank.get("account"), bank.get("amount"), bank.get("type")));
    // Saving an entry under the wallet draft's id gives the entry the source "Simulasi PrileLio".
    call("saveEntry", "id", wallet.get("id"), "account", "demo-wallet", "type", "out", "amount", 42000, "time", 5L);
    call("dismiss", "id", bank.get("id"));
    call("dismiss", "id", wallet.get("id"));
    assertTrue(snapshot("drafts").isEmpty());
    assertEquals("Simulasi PrileLio", snapshot("entries").get(0).get("source"));
  }

  @Test
  public void invoices() {
    call("createDemoAccounts");
    // An empty client name is rejected, and so is a zero amount.
    assertEquals("invalid: Nama klien wajib diisi.", call("saveInvoice", "client", "", "amount", 5));
    assertTrue(((String) call("saveInvoice", "client", "PT Maju", "amount", 0)).startsWith("invalid"));
    call("saveInvoice", "id", "i1", "client", "PT Maju", "amount", 150000, "due", 9L, "logo", new byte[]{7});
    assertArrayEquals(new byte[]{7}, (byte[]) call("invoiceLogo", "id", "i1"));
    call("saveEntry", "id", "e1", "account", "demo-bank", "type", "in", "amount", 150000, "time", 1L);
    // A settlement is rejected for an unknown entry and for an unknown invoice.
    assertEquals("invalid: Transaksi tidak dikenal.", call("settleInvoice", "id", "i1", "entry", "nope", "time", 3L));
    assertEquals("invalid: Faktur tidak dikenal.", call("settleInvoice", "id", "i2", "time", 3L));
    call("settleInvoice", "id", "i1", "entry", "e1", "time", 3L);
    Map<String, Object> invoice = snapshot("invoices").get(0);
    // Settling stores the time 3 as settled and links entry e1; hasLogo reflects the stored logo.
    assertEquals(List.of(3L, "e1", true), List.of(invoice.get("settled"), invoice.get("entry"), invoice.get("hasLogo")));
    call("undoSettlement", "id", "i1");
    // Undoing the settlement clears settled back to null.
    assertNull(snapshot("invoices").get(0).get("settled"));
  }
}
