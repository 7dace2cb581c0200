/*
 * Reacts to focus changes on the tasks, user groups and payment in/out screens and on the bulk
 * price quantity pickers, with kind choosing the branch. The screen branches save input and
 * refresh the list or the detail view. The bulk price branch checks a new quantity when its picker
 * loses focus and rejects zero and any quantity another entry already uses. Otherwise it logs the
 * change, stores it on the line item and saves the product.
 */
package app.timerecord;

import android.content.Context;
import android.view.View;

import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.ProtocolEntry;
import app.files2.Utility;
import app.products.view.PriceBulkAdapter;
import app.product.LineItem;
import app.product.Product;
import app.settings3.EntityType;
import app.ui.helpers.AppUtils;

import java.util.Iterator;

public final class FieldFocusHandler implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public FieldFocusHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            // The tasks screen saves and refreshes on every focus change, gained or lost.
            case 0:
                TasksActivity tasksActivity = (TasksActivity) obj;
                int i2 = TasksActivity.DEFAULT_FLAGS;
                tasksActivity.saveInputs();
                tasksActivity.refreshList();
                return;
            case 1:
                UserGroupsActivity userGroupsActivity = (UserGroupsActivity) obj;
                // Skipped while the current user group has id -1.
                if (userGroupsActivity.currentUserGroup.id != -1) {
                    userGroupsActivity.saveInput();
                    userGroupsActivity.reloadList();
                    userGroupsActivity.updateDetails();
                    return;
                }
                return;
            case 2:
                PosDetailPaymentInOutActivity posDetailPaymentInOutActivity = (PosDetailPaymentInOutActivity) obj;
                if (!z) {
                    posDetailPaymentInOutActivity.updateView(posDetailPaymentInOutActivity.receiptPos);
                    return;
                }
                int i3 = PosDetailPaymentInOutActivity.DEFAULT_CODE;
                posDetailPaymentInOutActivity.getClass();
                return;
            default:
                PriceBulkAdapter priceBulkAdapter = (PriceBulkAdapter) obj;
                // The picker's tag must hold the LineItem it edits; an unchanged value does
                // nothing.
                if (view instanceof NumberPickerWithLabel && !z) {
                    NumberPickerWithLabel numberPickerWithLabel = (NumberPickerWithLabel) view;
                    LineItem lineItem = (LineItem) numberPickerWithLabel.getTag();
                    double value = numberPickerWithLabel.parseValue(false);
                    if (Utility.compare(lineItem.quantity, value) != 0) {
                        Context context = view.getContext();
                        // Zero is rejected with a toast before the duplicate check runs.
                        if (Utility.compare(value, 0.0d) != 0) {
                            Iterator it = priceBulkAdapter.items.iterator();
                            LineItem otherItem;
                            // reject a quantity that another entry already uses
                            do {
                                // Reached only after every other entry was checked without a
                                // match. For example, with entries at 1, 5 and 10, changing 5 to 7
                                // ends here, is logged with old and new value, and saves the
                                // product; changing 5 to 10 stops at the entry for 10 and shows
                                // the duplicate toast.
                                if (!it.hasNext()) {
                                    Product product = lineItem.product;
                                    if (Utility.compare(lineItem.quantity, value) == 0) {
                                        return;
                                    }
                                    ProtocolEntry.logWithResource(R.string.lbl_priceBulk_Quantity, product.id, product.textShort, Double.toString(lineItem.quantity),
                                            Double.toString(value), EntityType.PRODUCT);
                                    lineItem.quantity = value;
                                    product.save();
                                    return;
                                }
                                otherItem = (LineItem) it.next();
                            } while (otherItem.equals(lineItem) || Utility.compare(otherItem.quantity, value) != 0);
                            AppUtils.showToast(context, R.string.txt_priceBulk_duplicated);
                        } else {
                            AppUtils.showToast(context, R.string.txt_priceBulk_not_zero);
                        }
                        // After either rejection the picker is reset to the stored quantity, so
                        // the rejected value does not stay on screen.
                        numberPickerWithLabel.setValue(lineItem.quantity, false, true);
                    }
                }
                return;
        }
    }
}
