/*
 * Routes the settings screen's button clicks by the action code given at construction. Most
 * actions simply start another activity, and a few add extras: ExImportActivity gets mode 2 for
 * action 0 and mode 1 for unlisted codes, and MainActivity gets editMode or exitApp. Actions 4, 5
 * and 6 first run DaldaFen.checkServices(true) and stop with a toast on a warning or error.
 * Actions 4 and 5 then open a dialog that asks for a confirmation word. The deletion itself
 * happens later, in a SettingsDismissListener, once that dialog closes. Action 3 toggles the
 * "more" section, and 1 and 2 hand the click to static SettingsActivity methods.
 */
package app.settings5;

import android.content.Intent;
import android.view.View;

import com.brideto.cashbox.view.basicsettings.BasicSettingsActivity;
import com.brideto.cashbox.view.basicsettings.SupportRequestActivity;
import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.peripherals.PeripheralActivity;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.services.ServiceActivity;
import com.brideto.cashbox.view.settings.DemoDataImportActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.model.tse.AlertDialog;
import app.receipt.DaldaFen;
import app.ui.helpers.AppUtils;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * Codes 0 to 23 each map to one button. Any other value takes the default branch and opens
     * ExImportActivity in mode 1.
     */
    public final int action;

    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int j;
        Intent intent;
        Message2 message;
        AlertDialog dialog;
        // Although default is written first, Java still uses it only for codes without a case
        // label. Case 0 breaks out of the switch and runs the code after it.
        switch (this.action) {
            default:
                j = this.activity.DEFAULT_VALUE;
                intent = new Intent(this.activity, ExImportActivity.class);
                intent.putExtra("mode", 1);
                this.activity.startActivity(intent);
                return;
            case 23:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, ServiceActivity.class));
                return;
            case 22:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, TasksActivity.class));
                return;
            case 21:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, UsersActivity.class));
                return;
            case 20:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, UserGroupsActivity.class));
                return;
            case 19:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, CustomersActivity.class));
                return;
            case 18:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, CustomerGroupsActivity.class));
                return;
            case 17:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, ProductsActivity.class));
                return;
            case 16:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, ProductGroupsActivity.class));
                return;
            case 15:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, WarehouseActivity.class));
                return;
            case 14:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, DiscountsActivity.class));
                return;
            case 13:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, PeripheralActivity.class));
                return;
            case 12:
                j = this.activity.DEFAULT_VALUE;
                intent = new Intent(this.activity, MainActivity.class);
                // MainActivity is opened with editMode true, unlike case 8, which sends exitApp.
                intent.putExtra("editMode", true);
                this.activity.startActivity(intent);
                return;
            case 11:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, PrintersActivity.class));
                return;
            case 10:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, BasicSettingsActivity.class));
                return;
            case 9:
                j = this.activity.DEFAULT_VALUE;
                this.activity.closeWithTransition();
                return;
            case 8:
                j = this.activity.DEFAULT_VALUE;
                intent = new Intent(this.activity, MainActivity.class);
                // MainActivity is started with the exitApp flag first, and then this settings
                // screen closes with its transition.
                intent.putExtra("exitApp", true);
                this.activity.startActivity(intent);
                this.activity.closeWithTransition();
                return;
            case 7:
                j = this.activity.DEFAULT_VALUE;
                this.activity.startActivity(new Intent(this.activity, SupportRequestActivity.class));
                return;
            case 6:
                j = this.activity.DEFAULT_VALUE;
                // checkServices(true) returns a Message2. A warning or error shows its text as a
                // toast, and the demo import screen is not opened.
                message = DaldaFen.checkServices(true);
                if (message.isWarningOrError()) {
                    AppUtils.showToastShort(this.activity, message.text);
                    return;
                }
                this.activity.startActivity(new Intent(this.activity, DemoDataImportActivity.class));
                // After starting the demo import, this activity's result is set to 900 for whoever
                // launched the settings screen, as cases 0 and 5's receipt path also do.
                this.activity.setResult(900);
                return;
            case 5:
                j = this.activity.DEFAULT_VALUE;
                message = DaldaFen.checkServices(true);
                if (message.isWarningOrError()) {
                    AppUtils.showToastShort(this.activity, message.text);
                    return;
                }
                dialog = new AlertDialog(this.activity);
                dialog.setTitle(R.string.lbl_deleteAllData);
                dialog.setTitleIcon(R.drawable.stop);
                // $1 is replaced by the confirmation word, so the message shows what must be
                // typed. The dismiss listener compares the input against the same string resource.
                dialog.setMessage(this.activity.getString(R.string.txt_deleteAllDataWarning).replace("$1", this.activity.getString(R.string.lbl_deleteAllDataConfirmASCII)));
                dialog.showInput();
                dialog.setInputLabel(0);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
                // Action 1 in the dismiss listener selects the wipe-all-data path. The receipts
                // dialog below uses action 0.
                dialog.setOnDismissListener(new SettingsDismissListener(this.activity, dialog, 1));
                dialog.show();
                return;
            case 4:
                j = this.activity.DEFAULT_VALUE;
                message = DaldaFen.checkServices(true);
                if (message.isWarningOrError()) {
                    AppUtils.showToastShort(this.activity, message.text);
                    return;
                }
                dialog = new AlertDialog(this.activity);
                dialog.setTitle(R.string.lbl_deleteReceipts);
                dialog.setTitleIcon(R.drawable.stop);
                dialog.setMessage(this.activity.getString(R.string.txt_deleteReceiptsWarning).replace("$1", this.activity.getString(R.string.lbl_deleteReceiptsConfirmASCII)));
                dialog.showInput();
                dialog.setInputLabel(0);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
                // Action 0 makes the dismiss listener wipe only transactional data, then close
                // this screen with result 900.
                dialog.setOnDismissListener(new SettingsDismissListener(this.activity, dialog, 0));
                dialog.show();
                return;
            case 3:
                // Only this flag changes here; updateButtonVisibility re-applies it to the
                // buttons.
                this.activity.moreBoxExpanded = !this.activity.moreBoxExpanded;
                this.activity.updateButtonVisibility();
                return;
            case 2:
                // The click is passed on together with the view to the static handler on
                // SettingsActivity.
                SettingsActivity.forwardCloseClick(this.activity, view);
                return;
            case 1:
                SettingsActivity.forwardProtocolClick(this.activity, view);
                return;
            case 0:
                break;
        }
        j = this.activity.DEFAULT_VALUE;
        intent = new Intent(this.activity, ExImportActivity.class);
        // Case 0 opens the same activity as the default branch, but with mode 2 instead of 1, and
        // also sets result 900.
        intent.putExtra("mode", 2);
        this.activity.startActivity(intent);
        this.activity.setResult(900);
    }
}
