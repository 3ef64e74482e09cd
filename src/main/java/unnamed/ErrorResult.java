package unnamed;

/** A failed outcome, standing where a value would. */
public final class ErrorResult {
  public final Throwable exception;

  public ErrorResult(Throwable exception) {
    this.exception = exception;
  }
}
