package unnamed;

/** An amountPattern match to its whole amount, the decimal part dropped, or null. */
public final class Mapper {
  public Object invoke(Object match) {
    String number = ((RegexMatchResult) match).matcher.group(1);
    // One or two digits after the last separator are decimals: Rp 1.250.000,00 and IDR 500,000.00.
    int decimals = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
    if (decimals >= 0 && number.length() - decimals <= 3) number = number.substring(0, decimals);
    return Numbers.parseLong(number.replace(".", "").replace(",", ""));
  }
}
