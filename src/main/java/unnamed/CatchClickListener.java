package unnamed;

import android.widget.CheckBox;

import com.prilelio.app.TransactionListener;

/** Catat: saves the draft as an entry, its excerpt only when the snippet box is checked. */
public final class CatchClickListener implements ButtonAction {
  private final TransactionListener service;
  private final String id;
  private final CheckBox includeSnippet;

  public CatchClickListener(TransactionListener service, String id, CheckBox includeSnippet) {
    this.service = service;
    this.id = id;
    this.includeSnippet = includeSnippet;
  }

  @Override
  public void run() {
    CashBlipDatabase.Companion.get(service).saveDraft(id, includeSnippet.isChecked());
    service.removeOverlay();
    IntentCallback callback = Registry.intentCallback;
    if (callback != null) callback.run();
  }
}
