/*
 * Click handler for receipt-level buttons of the receipt list adapter, with behaviour chosen by
 * mode. Modes 0 and 1 send every position's current quantity back to the listener. Mode 2 starts
 * customer selection after two permission checks. Mode 3 opens the external-order editor when the
 * receipt's context JSON names a provider, and any other mode opens a multi-line remark dialog for
 * an editable receipt. Every mode does nothing without a listener, and modes 2 and above reach the
 * main activity through the listener cast to LegacyClipData.
 */
package app.notification;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;

import app.pos.proxy.LegacyClipData;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;
import app.model.tse.AlertDialog;
import app.model.tse.DialogEditorActionListener;
import app.timerecord.DismissHandler;
import app.ui.helpers.AppUtils;
import app.externalorder2.ExternalOrderEditDialog;

import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

public final class ReceiptActionListener implements View.OnClickListener {

    public final int mode;
    public final ReceiptListAdapter adapter;
    public ReceiptActionListener(ReceiptListAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                // Each position's own quantity is passed back unchanged with the flag true, and an
                // empty position list makes no calls.
                for (ReceiptPosition pos : adapter.positions) {
                    if (adapter.listener != null)
                        ((LegacyClipData) adapter.listener).setQuantity(adapter.receiptId, pos.receiptPosId, true, pos.quantity);
                }
                break;
            case 1:
                // This does the same work as mode 0.
                for (ReceiptPosition pos : adapter.positions) {
                    if (adapter.listener != null)
                        ((LegacyClipData) adapter.listener).setQuantity(adapter.receiptId, pos.receiptPosId, true, pos.quantity);
                }
                break;
            case 2:
                if (adapter.listener != null) {
                    long receiptId = adapter.receiptId;
                    ActionTarget listener = adapter.listener;
                    LegacyClipData clipData = (LegacyClipData) listener;
                    MainActivity mainActivity = (MainActivity) clipData.activity;
                    // Receipt change permission is checked first, then customer search-and-scan.
                    // Either one failing shows a 2500 ms toast in which $1 is replaced by the name
                    // of the denied area.
                    if (!User.currentUser().hasPermission(PermissionKey.RECEIPTS, PermissionAction.CHANGE)) {
                        AppUtils.showToastNoIcon(mainActivity, mainActivity.getString(R.string.lbl_noPermissionFor).replace("$1", mainActivity.getString(R.string.lbl_receipts)), 2500);
                    } else if (!User.currentUser().hasPermission(PermissionKey.CUSTOMER_SELECTION, PermissionAction.SEARCH_AND_SCAN)) {
                        AppUtils.showToastNoIcon(mainActivity, mainActivity.getString(R.string.lbl_noPermissionFor).replace("$1", mainActivity.getString(R.string.lbl_receiptCustomerSelection)), 2500);
                    } else {
                        // The command comes from a static Command2 constant and is reused, so it
                        // is rebound to this activity and receipt before its state is read. It
                        // runs only in state 0.
                        ActionCommand command = Command2.RECEIPT_CUSTOMER.command;
                        command.bind(mainActivity, mainActivity.commandListener);
                        command.setReceiptId(receiptId);
                        if (command.getState() == 0) {
                            command.execute();
                        }
                    }
                    break;
                }
                break;

            case 3:
                if (adapter.listener != null) {
                    long receiptId = adapter.receiptId;
                    ActionTarget listener = adapter.listener;
                    LegacyClipData clipData = (LegacyClipData) listener;
                    Receipt receipt = Receipt.getById(receiptId);
                    // An id of -1 means there is no receipt, and nothing opens.
                    if (receipt.receiptId != -1L) {
                        JSONObject contextJson = receipt.getContextJson();
                        String provider = null;
                        // If externalOrder is missing or JSON null, or if it has no provider,
                        // provider stays null and no dialog opens.
                        if (contextJson != null && !contextJson.isNull("externalOrder")) {
                            JSONObject externalOrderJson = contextJson.optJSONObject("externalOrder");
                            if (externalOrderJson != null) {
                                provider = AppUtils.getStringOrDefault(externalOrderJson, "provider", null);
                            }
                        }
                        if (provider != null) {
                            ExternalOrderEditDialog editOrderDialog = new ExternalOrderEditDialog((MainActivity) clipData.activity, receiptId);
                            // Dismissal is reported to the clip data through DialogDismissListener
                            // mode 7.
                            editOrderDialog.setOnDismissListener(new DialogDismissListener(7, clipData));
                            editOrderDialog.show();
                        }
                    }
                }
                break;
            default:
                if (adapter.listener != null) {
                    long receiptId = adapter.receiptId;
                    ActionTarget listener = adapter.listener;
                    LegacyClipData clipData = (LegacyClipData) listener;
                    Receipt receipt = Receipt.getById(receiptId);
                    // A receipt that cannot be edited gets no dialog and no message.
                    if (receipt.receiptId != -1L && receipt.isEditable(true)) {
                        AlertDialog dialog = new AlertDialog((MainActivity) clipData.activity);
                        dialog.setTitle(R.string.lbl_remark);
                        dialog.showInput();
                        dialog.setCloseButtonVisible(true);

                        EditTextWithLabel inputField = dialog.inputField;
                        // An empty label, multi-line text input, top-left gravity and at least
                        // five lines turn the field into a text area.
                        inputField.setLabel("");
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        inputField.setGravity(Gravity.TOP | Gravity.LEFT);
                        inputField.setMinLines(5);

                        // The field is prefilled with the current remark, so editing starts from
                        // the saved text.
                        dialog.setInputText(receipt.getRemark());
                        inputField.setOnEditorActionListener(new DialogEditorActionListener(dialog, 1));

                        dialog.show();
                        // This method does not store the entered text itself. The dismiss handler
                        // receives the clip data, the receipt and the dialog.
                        dialog.setOnDismissListener(new DismissHandler(5, clipData, receipt, dialog));
                    }
                }
        }
    }
}
