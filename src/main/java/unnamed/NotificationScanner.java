package unnamed;

import android.service.notification.StatusBarNotification;

import com.prilelio.app.TransactionListener;

/** Action 0 scans the active notifications for drafts; action 1 (Nanti) closes the card. */
public final class NotificationScanner implements ButtonAction {
  private final TransactionListener service;
  private final int id;

  public NotificationScanner(TransactionListener service, int id) {
    this.service = service;
    this.id = id;
  }

  /** How many drafts the active notifications gave. */
  public int scan() {
    int saved = 0;
    for (StatusBarNotification sbn : service.getActiveNotifications()) {
      if (service.handleNotification(sbn, false)) saved++;
    }
    return saved;
  }

  @Override
  public void run() {
    if (id == 0) scan();
    else service.removeOverlay();
  }
}
