/*
 * Dispatches clicks on the product detail screen of a receipt position to
 * PosDetailProductActivity, choosing the handler by the action code given at construction. Most
 * codes call straight into the activity. The cancel code and the price-level code choose between
 * handling the click directly and showing a dialog, and they hand the activity and its
 * receiptPosState to the object that finishes the work. Each branch reads receiptPosState at click
 * time, so it acts on the position the activity holds at that moment.
 */
package app.cashbox.ui;

import android.view.View;

import app.async.ItemStatus;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.notification.EntitySelectionAdapter;
import app.notification.SelectionDialog;
import app.product.PriceLevel;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.SettingKey;
import app.timerecord.DismissHandler;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class PosDetailClickListener implements View.OnClickListener {
  public final int action;
  public final PosDetailProductActivity activity;

  public PosDetailClickListener(PosDetailProductActivity posDetailProductActivity, int action) {
    this.action = action;
    this.activity = posDetailProductActivity;
  }

  @Override
  public final void onClick(View view) {
    int action = this.action;
    PosDetailProductActivity posDetailProductActivity = this.activity;
    switch (action) {
      case 0:
        posDetailProductActivity.resetQuantityToWeight();
        return;
      case 1:
        // Makes the quantity negative: 2.5 becomes -2.5, an already negative -3 stays -3, and 0
        // becomes -1 so that a sign can show. The balance price is then recalculated from the new
        // value.
        double dN = posDetailProductActivity.quantityPicker.getValue(false);
        if (dN == 0.0d) {
          posDetailProductActivity.quantityPicker.setValue(-1.0d, true, false);
        } else {
          posDetailProductActivity.quantityPicker.setValue(-Math.abs(dN), true, false);
        }
        posDetailProductActivity.recalculateBalancePrice(posDetailProductActivity.receiptPosState);
        return;
      case 2:
        // Invalid input blocks acceptance entirely; the customer display receives the receipt
        // before acceptPosition runs.
        if (!posDetailProductActivity.hasInvalidInput(true)) {
          CustomerDisplayManager.sendReceipt(posDetailProductActivity.receiptPosState.receipt);
          posDetailProductActivity.acceptPosition(posDetailProductActivity.receiptPosState);
        }
        return;
      case 3:
        posDetailProductActivity.balanceLauncher.launch(16);
        return;
      case 4:
        PosReceiptItem posDetailState = posDetailProductActivity.receiptPosState;
        // Direct cancel needs security handling mode 2 and the cancel permission; every other
        // case, including users without the permission, falls through to the cancel dialog.
        if (SettingKey.SECURITY_HANDLING.getIntValue() == 2
            && User.currentUser().hasPermission(PermissionKey.RECEIPT_POS_CANCEL, PermissionAction.ALLOWED)) {
          ReceiptPosition receiptPosition = posDetailState.position;
          // Positions without printed vouchers can be cancelled directly, without the dialog
          if (receiptPosition.voucherPrintedQuantity == 0.0d
              && receiptPosition.depositVoucherPrintedQuantity == 0.0d
              && receiptPosition.isEditable()) {
            receiptPosition.cancel();
            AppUtils.showToastNoIcon(
                posDetailProductActivity,
                posDetailProductActivity.getString(R.string.txt_receiptPosCanceled),
                900);
            // Result code 0 is Activity.RESULT_CANCELED; after finish is requested, the receipt is
            // reloaded by id for the customer display.
            posDetailProductActivity.setResult(0);
            posDetailProductActivity.finish();
            CustomerDisplayManager.sendReceipt(Receipt.getById(receiptPosition.receiptId));
            return;
          }
        }
        // The dialog's callback is built from the activity and the position state captured above.
        ReceiptPositionProcedures.showCancelDialog(
            posDetailProductActivity,
            new MultiPurposeCallback(
                posDetailProductActivity, posDetailState, 15));
        return;
      case 5:
        posDetailProductActivity.discardAndFinish();
        return;
      case 6:
        // Clicks on non-weighable products are ignored; focus moves to contentBox before weighing
        // starts.
        if (posDetailProductActivity.receiptPosState.weighable) {
          posDetailProductActivity.contentBox.requestFocus();
          posDetailProductActivity.startWeighing();
        }
        return;
      default:
        PosReceiptItem posDetailState2 = posDetailProductActivity.receiptPosState;
        ArrayList arrayList = PriceLevel.getVisible();
        Boolean[] boolArr = new Boolean[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
          // A level is struck through when the product has no price for it at the current quantity
          // or when the level is inactive, so an inactive level is struck even if it has a price.
          boolArr[i] = Boolean.valueOf(
              !posDetailState2.product.hasPriceFor(
                      posDetailState2.position.quantity, ((PriceLevel) arrayList.get(i)).level)
                  || ((PriceLevel) arrayList.get(i)).status == ItemStatus.INACTIVE);
        }
        EntitySelectionAdapter entitySelectionAdapter =
            new EntitySelectionAdapter(posDetailProductActivity, arrayList);
        entitySelectionAdapter.strikeFlags = boolArr;
        SelectionDialog selectionDialog = new SelectionDialog(posDetailProductActivity);
        selectionDialog.setListAdapter(entitySelectionAdapter);
        // Single selection without a search field; when the dialog closes, the DismissHandler set
        // below receives the dialog and the position state.
        selectionDialog.setMultiSelect(false);
        selectionDialog.setSearchVisible(false);
        selectionDialog.setOnDismissListener(
            new DismissHandler(
                6, posDetailProductActivity, selectionDialog, posDetailState2));
        selectionDialog.show();
        return;
    }
  }
}
