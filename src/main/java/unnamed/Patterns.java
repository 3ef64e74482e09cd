package unnamed;

import java.util.regex.Pattern;

/** What the listener reads in bank and e-wallet notifications. */
public final class Patterns {
  /** Security codes, never a transaction. */
  public static final RegexRule excluded = new RegexRule("(?i)\\b(?:OTP|kode (?:verifikasi|rahasia|aktivasi)|jangan (?:berikan|bagikan))\\b");
  /** Promotions. */
  public static final RegexRule ignored = new RegexRule("(?i)\\b(?:promo|diskon|voucher|penawaran|hadiah|undian|gratis)\\b");
  /** BCA: group 1 the direction word, group 2 the amount, such as 1,250,000.00. */
  public static final RegexRule balanceSplit = new RegexRule("(?i)\\b(Pengeluaran|Pemasukan)\\b\\D{0,40}?(?:Rp\\.?|IDR)\\s?([0-9](?:[0-9.,]*[0-9])?)");
  public static final RegexRule digits = new RegexRule("[0-9]{1,3}(?:,[0-9]{3})*(?:\\.[0-9]{2})?");
  public static final RegexRule debitHint = new RegexRule("(?i)\\b(?:bayar|pembayaran|pembelian|belanja|pengeluaran|debit|didebet|tarik tunai|transfer ke|kirim(?: uang)? ke|keluar)\\b");
  public static final RegexRule creditHint = new RegexRule("(?i)\\b(?:masuk|pemasukan|diterima|menerima|kredit|dikredit|transfer dari|top ?up|isi saldo)\\b");
  public static final RegexRule transferHint = new RegexRule("(?i)\\b(?:transfer|trf|kirim)\\b");
  /** Rupiah amounts, group 1 the number: Rp42.000, Rp 1.250.000,00, IDR 500,000.00. */
  public static final RegexRule amountPattern = new RegexRule("(?i)\\b(?:Rp\\.?|IDR)\\s?([0-9]+(?:[.,][0-9]{3})*(?:[.,][0-9]{1,2})?)(?![0-9])");
  /** Group 1 the reference, which holds a digit. */
  public static final RegexRule reference = new RegexRule("(?i)\\b(?:no\\.? ?ref(?:erensi)?|ref(?:erensi)?|ID transaksi)\\b[ .:#]*((?=[A-Z]*[0-9])[A-Z0-9]{6,})");
  /** Account, card and phone numbers: eight digits or more, single spaces or dashes between. */
  private static final Pattern NUMBER = Pattern.compile("\\+?[0-9](?:[ -]?[0-9]){7,}");

  public static String sanitize(String text) {
    return NUMBER.matcher(text).replaceAll("••••");
  }
}
