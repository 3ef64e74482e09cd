package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexRule {
  public final Pattern pattern;

  public RegexRule(String regex) {
    pattern = Pattern.compile(regex);
  }

  /** Whether the pattern is found anywhere in the text. */
  public boolean matches(String text) {
    return pattern.matcher(text).find();
  }

  /** The first match in the text, from which the others follow, or null. */
  public static RegexMatchResult findAll(RegexRule rule, String text) {
    Matcher matcher = rule.pattern.matcher(text);
    return matcher.find() ? new RegexMatchResult(matcher, text) : null;
  }
}
