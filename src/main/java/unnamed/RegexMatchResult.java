package unnamed;

import java.util.regex.Matcher;

/** One match, its matcher left on it. */
public final class RegexMatchResult {
  public final Matcher matcher;
  private final String input;

  public RegexMatchResult(Matcher matcher, String input) {
    this.matcher = matcher;
    this.input = input;
  }

  public MatchGroups getGroupValues() {
    return new MatchGroups(matcher);
  }

  /** The match after this one, or null. */
  public RegexMatchResult next() {
    int from = matcher.end() == matcher.start() ? matcher.end() + 1 : matcher.end();
    if (from > input.length()) return null;
    Matcher next = matcher.pattern().matcher(input);
    return next.find(from) ? new RegexMatchResult(next, input) : null;
  }
}
