package unnamed;

/** What a button on the overlay card does. */
public interface ButtonAction {
  void run();
}
