/*
 * Shared dismiss listener for several unrelated dialogs. kind picks the branch and fixes how
 * target, dialogState and payload are cast: 0 for a customer number on the activity, 1 for a time
 * record, 2 for a color picker, 3 for a receipt reopen prompt, 4 for pricing-rule deletion, 5 for
 * a day selection on a pricing rule, and any other value for variant deletion. Most branches act
 * only on one result code, while the color and day branches act on every dismiss.
 */
package app.pelsavio;

import android.content.DialogInterface;
import android.view.View;

import app.colorpicker.ColorPickerCallback;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import app.customer.Customer;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.model.tse.AlertDialog;
import app.model.tse.FullscreenDialog;
import app.notification.SelectionDialog;
import app.receipt.Receipt;
import app.cashbox.dialog.ReceiptCancelCommand;
import app.cashbox.dialog.ReceiptCommand;
import app.cashbox.dialog.ReceiptReopenStep;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.ProductPricingRule;
import app.products.view.DialogButtonClickListener;
import app.products.view.PriceLevelRuleButtonListener;
import app.products.view.ProductVariantAdapter;
import app.products.view.RowActionClickListener;
import app.products.view.RuleEditDialog;
import app.timerecord.TimeRecordEditDialog;
import app.ui.helpers.AppUtils;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerFullControl;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    /**
     * Selects the branch in onDismiss; the other three fields must have the types that branch
     * casts them to.
     */
    public final int kind;
    public final Object target;
    public final android.app.Dialog dialogState;
    public final Object payload;

    public DialogDismissHandler(Object target, android.app.Dialog dialogState, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.dialogState = dialogState;
        this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                Customer customerLocal = (Customer) this.payload;
                PelsaVioActivity outerThis = (PelsaVioActivity) this.target;
                AlertDialog alertDialogLocal = (AlertDialog) this.dialogState;
                // Same flow as CustomerDismissHandler, except that it ends by starting a receipt
                // for the customer rather than opening receipt selection.
                if (alertDialogLocal.result != 4) {
                    outerThis.pendingCustomerNumber = alertDialogLocal.getInputText();
                    String resolvedCustomerNumber = PelsaVioActivity.resolveCustomerNumber(customerLocal, outerThis.pendingCustomerNumber);
                    if (resolvedCustomerNumber.contains("*")) {
                        AppUtils.showToastShort(outerThis, outerThis.getString(R.string.txt_customerNumberIsWildcardError).replace("$1", alertDialogLocal.getInputText()).replace("$2", customerLocal.customerNumber));
                    }
                    outerThis.startReceiptForCustomer(customerLocal);
                    return;
                }
                return;
            case 1:
                TimeRecordOverviewActivity timeRecordOverviewActivity = (TimeRecordOverviewActivity) this.target;
                TimeRecordEditDialog timeRecordEditDialog = (TimeRecordEditDialog) this.dialogState;
                // Only result 1 creates a record, for the selected user, with the payload task and
                // the picked date; then the user list and task grid are refreshed.
                if (timeRecordEditDialog.result == 1) {
                    TimeRecord.create(timeRecordOverviewActivity.selectedUser.userId, (TimeRecordTask) this.payload, timeRecordEditDialog.datePicker.getDate());
                    timeRecordOverviewActivity.updateUserList(false);
                    timeRecordOverviewActivity.updateTaskGrid();
                }
                return;
            case 2:
                ColorPickerFullControl cfc = ((ColorPickerDialog) this.dialogState).colorControl;
                // The panel is updated and the callback fired only when the picked color differs
                // from the current one, so closing without a change reports nothing.
                if (cfc.getColor() != ((ColorPickerPanelView) this.target).color) {
                    ((ColorPickerPanelView) this.target).setColor(cfc.getColor());
                    ((ColorPickerPanelView) this.target).colorString = cfc.getColorString();
                    ((ColorPickerPanelView) this.target).colorChanged = true;
                    ((ColorPickerCallback) this.payload).onColorChanged();
                }
                return;

            case 3:
                ReceiptCommand command = (ReceiptCommand) this.target;
                // Result 3 cancels the receipt through a ReceiptCancelCommand with its own
                // confirmation skipped and a ReceiptReopenStep as the follow-up; any other result
                // just finishes the command.
                if (((AlertDialog) this.dialogState).result == 3) {
                    Receipt receiptLocal = (Receipt) this.payload;
                    ReceiptCancelCommand rcc = new ReceiptCancelCommand();
                    rcc.init(command.context, new ReceiptReopenStep(command, receiptLocal, rcc));
                    rcc.setReceipt(receiptLocal);
                    rcc.skipConfirmation = true;
                    // Without cancel permission, a toast names the receipt number as read-only and
                    // the reopen command finishes without cancelling anything.
                    if (!User.currentUser().hasPermission(PermissionKey.RECEIPT_CANCEL, PermissionAction.ALLOWED)) {
                        AppUtils.showToastNoIcon(command.context, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptReadonly).replace("$1", receiptLocal.getReceiptNumber()), 900);
                        command.finish();
                        return;
                    }
                    AppLogger.warnTagged("Speedy", "Command_ReceiptReopen.performStep1: call '" + String.valueOf(ReceiptCancelCommand.class) + "' to cancel already paid receipt.");
                    rcc.execute();
                    return;
                }
                AppLogger.warn("Command_ReceiptReopen.onDismiss: Command canceled by user.");
                command.finish();
                return;
            case 4:
                // Result 3 deletes the pricing rule stored as the tag of the payload view and
                // refreshes the list.
                if (((AlertDialog) this.dialogState).result == 3) {
                    ((ProductPricingRule) ((View) this.payload).getTag()).delete();
                    ((PriceLevelRuleButtonListener) this.target).adapter.notifyDataSetChanged();
                    return;
                }
                return;

            case 5:
                RuleEditDialog dialogOwner = ((DialogButtonClickListener) this.target).dialogOwner;
                List<String> selectedItems = ((SelectionDialog) this.dialogState).getSelectedItems();
                List<Integer> days = new ArrayList<>();
                // Each selected label becomes its 1-based position in the payload list. For
                // example, picking the second and first labels gives [2, 1], sorted to [1, 2]; a
                // label not in the list yields 0.
                for (String selectedItem : selectedItems) {
                    days.add(Integer.valueOf(((List) this.payload).indexOf(selectedItem) + 1));
                }
                Collections.sort(days);
                ((ProductPricingRule) dialogOwner.dataObject).setDays(new ArrayList<>(days));
                dialogOwner.fillForm();
                return;
            default:
                ProductVariantAdapter adapter = ((RowActionClickListener) this.target).adapter;
                if (((AlertDialog) this.dialogState).result == 3) {
                    // The variant tied to the row's view tag is removed and the selection cleared
                    // before the list is notified.
                    adapter.variants.remove(((View) this.payload).getTag());
                    adapter.selectedVariant = null;
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
        }
    }
}
