/*
 * A broadcast receiver that removes the service's overlay card each time it receives a broadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilelio.app.TransactionListener;

/** Closes the overlay card when the screen goes off. */
public final class ScreenOffReceiver extends BroadcastReceiver {
  private final TransactionListener service;

  public ScreenOffReceiver(TransactionListener service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The intent's action is not checked, so any broadcast this receiver is registered for closes
    // the card.
    service.removeOverlay();
  }
}
