package unnamed;

import android.content.Intent;

import com.prilelio.app.MainActivity;
import com.prilelio.app.TransactionListener;

/** Edit: opens the app on the draft (its draftId extra) and closes the card. */
public final class EditClickListener implements ButtonAction {
  private final TransactionListener service;
  private final String id;

  public EditClickListener(TransactionListener service, String id) {
    this.service = service;
    this.id = id;
  }

  @Override
  public void run() {
    service.startActivity(new Intent(service, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("draftId", id));
    service.removeOverlay();
  }
}
