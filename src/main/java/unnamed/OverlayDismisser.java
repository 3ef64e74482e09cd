package unnamed;

import com.prilelio.app.TransactionListener;

/** Closes the overlay card when its time is up. */
public final class OverlayDismisser implements Runnable {
  private final TransactionListener service;

  public OverlayDismisser(TransactionListener service) {
    this.service = service;
  }

  @Override
  public void run() {
    service.removeOverlay();
  }
}
