/*
 * Holds one transaction's type, amount, excerpt and reference text; amount is a Long, so it can be
 * null.
 */
package unnamed;

public final class ParsedTransaction {
  public final String type;
  public final Long amount;
  public final String excerpt;
  public final String reference;

  public ParsedTransaction(String type, Long amount, String excerpt, String reference) {
    this.type = type;
    this.amount = amount;
    this.excerpt = excerpt;
    this.reference = reference;
  }
}
