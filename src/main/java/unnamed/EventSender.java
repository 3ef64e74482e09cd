package unnamed;

import com.prilelio.app.TransactionListener;

import org.json.JSONObject;

/** Shows the overlay card for a draft that was saved outside the listener (demo). */
public final class EventSender {
  private final TransactionListener service;

  public EventSender(TransactionListener service) {
    this.service = service;
  }

  public void send(JSONObject draft) {
    service.showOverlay(draft);
  }
}
