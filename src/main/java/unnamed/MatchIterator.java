/*
 * Walks a chain of regex matches, asking each match for its successor.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The matches from the first one on. */
public final class MatchIterator implements Iterator<RegexMatchResult> {
  private RegexMatchResult next;

  public MatchIterator(RegexMatchResult first) {
    next = first;
  }

  @Override
  public boolean hasNext() {
    return next != null;
  }

  @Override
  public RegexMatchResult next() {
    RegexMatchResult current = next;
    if (current == null) throw new NoSuchElementException();
    // The successor is fetched eagerly, so hasNext needs only a null check.
    next = current.next();
    return current;
  }
}
