package unnamed;

import java.util.AbstractList;
import java.util.regex.Matcher;

/** A match's groups, the whole match first; a group that took no part is "". */
public final class MatchGroups extends AbstractList<String> {
  private final Matcher matcher;

  public MatchGroups(Matcher matcher) {
    this.matcher = matcher;
  }

  @Override
  public String get(int index) {
    String group = matcher.group(index);
    return group != null ? group : "";
  }

  @Override
  public int size() {
    return matcher.groupCount() + 1;
  }
}
