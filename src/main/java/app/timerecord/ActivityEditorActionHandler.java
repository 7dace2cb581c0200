/*
 * Handles editor actions and Enter for text fields on several screens, with kind choosing the
 * screen and target holding it. Most branches react only to soft-keyboard done or next actions,
 * which arrive with no KeyEvent, and some also react to a hardware Enter. Search branches first
 * run any pending delayed search so that the results are current. A true return consumes the
 * action, so the keyboard's default handling does not follow.
 */
package app.timerecord;

import android.text.Editable;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.TextView;

import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;

import app.pelsavio.TaskDispatcher;
import app.group.TimeRecordTask;
import app.log.AppLogger;
import app.model.tse.NumberPickerDialog;
import app.notification.SelectionDialog;

public final class ActivityEditorActionHandler implements TextView.OnEditorActionListener {
    /**
     * Chooses the branch; target must match the type that branch casts to.
     */
    public final int kind;
    public final Object target;

    public ActivityEditorActionHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    // action ids: 2 = go, 5 = next, 6 = done; key code 66 = enter
    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        int i2 = this.kind;
        boolean z = false;
        Object obj = this.target;
        switch (i2) {
            case 0: {
                TasksActivity tasksActivity = (TasksActivity) obj;
                int i3 = TasksActivity.DEFAULT_FLAGS;
                // Acts only when the search text is non-empty: inputs are saved before the first
                // listed task becomes current, and true is returned even when the list is empty.
                if (keyEvent == null && (i == 6 || i == 5) && tasksActivity.searchEditText.getText().length() > 0) {
                    if (tasksActivity.listView.getAdapter().getCount() > 0) {
                        tasksActivity.saveInputs();
                        tasksActivity.currentTask = TimeRecordTask.findById(tasksActivity.listView.getAdapter().getItemId(0));
                        tasksActivity.refreshList();
                        tasksActivity.updateViews();
                    }
                    z = true;
                }
                return z;
            }
            case 1: {
                PasswordActivity passwordActivity = (PasswordActivity) obj;
                int i3 = PasswordActivity.DEFAULT_FLAG;
                // The password is checked only when it is non-empty, but focus is requested again
                // and true returned for every action, so the field keeps focus.
                if (((keyEvent == null && (i == 6 || i == 5)) || (keyEvent != null && keyEvent.getKeyCode() == 66))
                        && passwordActivity.passwordEditText.getText().length() > 0) {
                    passwordActivity.checkPassword();
                }
                passwordActivity.passwordEditText.requestFocus();
                return true;
            }
            case 2: {
                SelectionDialog selectionDialog = (SelectionDialog) obj;
                TaskDispatcher taskDispatcher = selectionDialog.taskDispatcher;
                if (i == 6 || i == 2) {
                    // The pending delayed filter is removed and run at once, so the list is
                    // filtered before autoSelectIfSingle inspects it; its result decides whether
                    // the action is consumed.
                    selectionDialog.searchEditText.removeCallbacks(taskDispatcher);
                    taskDispatcher.run();
                    z = selectionDialog.autoSelectIfSingle();
                }
                return z;
            }
            case 3: {
                NumberPickerDialog numberPickerDialog = (NumberPickerDialog) obj;
                // i & 0xff keeps only the action id bits, so done still counts when flags are set;
                // a hardware Enter also reaches notifyButtonClicked(-1).
                if ((i & 0xff) != 6 && (keyEvent == null || keyEvent.getKeyCode() != 66)) {
                    return z;
                }
                numberPickerDialog.notifyButtonClicked(-1);
                return true;
            }
            case 4: {
                CashActivity cashActivity = (CashActivity) obj;
                int i3 = CashActivity.DEFAULT_FLAG;
                if ((keyEvent == null && (i == 6 || i == 5)) || (keyEvent != null && keyEvent.getKeyCode() == 66)) {
                    // The action is consumed even when the cash button is disabled, in which case
                    // only an error is logged.
                    if (cashActivity.cashButton.isEnabled()) {
                        cashActivity.handleCashAction("");
                    } else {
                        AppLogger.errorTagged("Speedy", "CashActivity: cannot process ENTER, cashbtn is not enabled!");
                    }
                    z = true;
                }
                return z;
            }
            case 5: {
                ReceiptsSelectionActivity receiptsSelectionActivity = (ReceiptsSelectionActivity) obj;
                int i3 = ReceiptsSelectionActivity.DEFAULT_FLAG;
                if (keyEvent == null && (i == 6 || i == 5) && textView.getText().length() > 0) {
                    // If the filter changed since the last search, the pending update is cancelled
                    // and the search runs at once; otherwise the current search is confirmed.
                    if (receiptsSelectionActivity.filterChanged) {
                        receiptsSelectionActivity.loadingDone = true;
                        receiptsSelectionActivity.searchEditText.removeCallbacks(receiptsSelectionActivity.updateListener);
                        receiptsSelectionActivity.filterChanged = false;
                        receiptsSelectionActivity.runSearch(true);
                    } else {
                        receiptsSelectionActivity.confirmSearch();
                    }
                    z = true;
                }
                return z;
            }
            case 6: {
                ProductsActivity productsActivity = (ProductsActivity) obj;
                TaskDispatcher taskDispatcher = productsActivity.filterRunnable;
                if (keyEvent == null && (i == 6 || i == 5)) {
                    Editable text = productsActivity.searchEditText.getText();
                    // Null text counts as empty; after the pending filter runs, the first product
                    // in the list is selected, if there is one.
                    if ((text != null ? text : "").length() > 0) {
                        productsActivity.searchEditText.removeCallbacks(taskDispatcher);
                        taskDispatcher.run();
                        Adapter adapter = productsActivity.listView.getAdapter();
                        if (adapter.getCount() > 0) {
                            productsActivity.selectProduct(adapter.getItemId(0));
                        }
                        z = true;
                    }
                }
                return z;
            }
            default: {
                ProtocolActivity protocolActivity = (ProtocolActivity) obj;
                int i3 = ProtocolActivity.DEFAULT_FLAG;
                if (keyEvent == null && (i == 6 || i == 5) && textView.getText().length() > 0) {
                    // The delayed search is removed before reload, so it does not run again
                    // afterwards.
                    protocolActivity.searchHandler.removeCallbacks(protocolActivity.searchRunnable);
                    protocolActivity.reload();
                    z = true;
                }
                return z;
            }
        }
    }
}
