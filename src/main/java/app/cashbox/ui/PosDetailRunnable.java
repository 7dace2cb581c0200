/*
 * Deferred action on the product detail screen: code 0 starts weighing, and any other code moves
 * focus to the price picker.
 */
package app.cashbox.ui;

import com.brideto.cashbox.view.main.PosDetailProductActivity;

public final class PosDetailRunnable implements Runnable {
  public final int action;
  public final PosDetailProductActivity activity;

  public PosDetailRunnable(PosDetailProductActivity posDetailProductActivity, int action) {
    this.action = action;
    this.activity = posDetailProductActivity;
  }

  @Override
  public final void run() {
    int action = this.action;
    PosDetailProductActivity posDetailProductActivity = this.activity;
    switch (action) {
      case 0:
        posDetailProductActivity.startWeighing();
        return;
      default:
        // Every non-zero code, not just 1, takes this branch.
        posDetailProductActivity.pricePicker.requestFocus();
        return;
    }
  }
}
