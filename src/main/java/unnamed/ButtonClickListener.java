/*
 * Adapts a ButtonAction to Android's click listener, so clicking the view runs that action.
 */
package unnamed;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
  private final ButtonAction action;

  public ButtonClickListener(ButtonAction action) {
    this.action = action;
  }

  @Override
  public void onClick(View view) {
    action.run();
  }
}
