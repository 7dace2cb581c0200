/*
 * Forwards a checkbox toggle to the owning configurable dialog so it recomputes which fields are
 * visible; action 0 and every other action take the same path, and the new checked state is not
 * read.
 */
package app.products.view;

import android.widget.CompoundButton;

import app.cashbox.dialog.ConfigurableDialog;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
  public final ConfigurableDialog dialogOwner;
  public final int action;

  public CheckedChangeListener(final ConfigurableDialog dialogOwner, final int action) {
    this.action = action;
    this.dialogOwner = dialogOwner;
  }

  @Override
  public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    switch(action) {
      case 0:
        dialogOwner.updateFieldVisibility();
        break;
      default:
        dialogOwner.updateFieldVisibility();
        break;

    }
  }
}
