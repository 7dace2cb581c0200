/*
 * Dialog that, when closed with the back key, first returns focus to the given list view and then
 * dismisses the wrapped scanner dialog.
 */
package app.products.view;

import app.base.BaseDialog;
import app.timerecord.ScannerDialog;
import com.brideto.commonslib.view.ListViewWithoutScrolling;

public final class DismissOnBackDialog extends BaseDialog {
  public final ScannerDialog dialog;
  public final ListViewWithoutScrolling listView;

  public DismissOnBackDialog(final ScannerDialog dialogIn, final ListViewWithoutScrolling listViewIn) {
    super(true);
    dialog = dialogIn;
    listView = listViewIn;
  }

  @Override
  public final void dismissOnBack() {
    listView.requestFocus();
    dialog.dismiss();
  }

}
