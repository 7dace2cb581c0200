/*
 * Dispatches clicks for many screens by a kind number, with target holding the object that kind
 * acts on. Depending on the kind it opens dialogs, edits values or forwards the click. Several
 * kinds hand their follow-up to dismiss listeners: kind 2 and the default kind build delete
 * confirmations handled by DismissHandler kinds 1 and 12. Kind 0 opens a filter dialog for the
 * time record overview whose closing goes to DialogDismissListener kind 2.
 */
package app.timerecord;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.accounting.rules.AccountingRuleEditDialog;
import app.accounting.rules.AccountingRuleListAdapter;
import app.model.tse.AlertDialog;
import app.async.DateIntervalEnum;
import app.product.PriceLevel;
import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewHorizontal;
import com.pepperm.cashbox.demo.R;
import app.cashbox.dialog.ConfigurableDialog;
import app.notification.ActionButtonAdapter;
import app.notification.EntitySelectionAdapter;
import app.notification.RatingChangedListener;
import app.notification.SelectionDialog;
import app.dialogs2.EditDialog;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.ui.helpers.AppUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import ui.peripherals.CustomerDisplayFragment;
import app.products.view.ProductCreateDialog;
import app.products.view.RuleEditDialog;
import app.receipt.Balance;
import scanner.ScanTrigger;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import textutil.TextHelper;

import java.util.ArrayList;


public final class ViewClickHandler implements View.OnClickListener {
    public final int kind;
    /**
     * Its type must match the kind, since each case casts it. A wrong type throws
     * ClassCastException on click.
     */
    public final Object target;

    public ViewClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                TimeRecordOverviewActivity timeRecordOverviewActivity = (TimeRecordOverviewActivity) this.target;
                ScannerDialog timeRecordSelectionDialog = new ScannerDialog(timeRecordOverviewActivity);
                // Feature 1 is Window.FEATURE_NO_TITLE, so the layout's own title view serves as
                // the dialog's heading.
                timeRecordSelectionDialog.requestWindowFeature(1);
                timeRecordSelectionDialog.setContentView(R.layout.fragment_timerecord_selection_dialog);
                TextView titleTextView = (TextView) timeRecordSelectionDialog.findViewById(R.id.titleTextView);
                DateIntervalPicker dateIntervalPicker = (DateIntervalPicker) timeRecordSelectionDialog.findViewById(R.id.dateIntervalPicker);
                // The picker and the user button are kept on the dialog as content and target. The
                // close and reset handlers, codes 0 and 1, receive only the dialog.
                timeRecordSelectionDialog.content = dateIntervalPicker;
                SelectionButtonWithLabel userSelectionButton = (SelectionButtonWithLabel) timeRecordSelectionDialog.findViewById(R.id.userSelectionBtn);
                timeRecordSelectionDialog.target = userSelectionButton;
                View closeButton = (ButtonWithScaledImage) timeRecordSelectionDialog.findViewById(R.id.closeBtn);
                View resetButton = (ButtonWithScaledImage) timeRecordSelectionDialog.findViewById(R.id.resetBtn);
                StringBuilder titleBuilder = new StringBuilder();
                // The title is built as the date interval label, then " / ", then the user label.
                TextHelper.appendString(DbUtility.context, R.string.lbl_dateInterval, titleBuilder, " / ");
                titleTextView.setText(titleBuilder.append(DbUtility.getResourceStringFor(DbUtility.context, R.string.lbl_user)).toString());
                // TODAY is set here and then replaced by the activity's sortOrder below, so the
                // dialog opens with the activity's current interval.
                dateIntervalPicker.setDateInterval(DateIntervalEnum.TODAY);
                ArrayList users = User.getUsers(false);
                User noUser = User.getById(-1L);
                // All users from getUsers(false) are offered, with the user of id -1 passed as the
                // extra entry and only one user selectable at a time.
                userSelectionButton.setup(EntityType.USER, users, noUser);
                userSelectionButton.setMultiselect(false);
                closeButton.setOnClickListener(new SelectionDialogButtonHandler(timeRecordSelectionDialog, 0));
                resetButton.setOnClickListener(new SelectionDialogButtonHandler(timeRecordSelectionDialog, 1));
                // the user selection is only offered when other users' time records may be read
                if (User.currentUser().hasPermission(PermissionKey.TIME_RECORDING_FOREIGN, PermissionAction.READ)) {
                    // 0 is View.VISIBLE and 8 is View.GONE, so without the right the button takes
                    // no space in the layout.
                    userSelectionButton.setVisibility(0);
                } else {
                    userSelectionButton.setVisibility(8);
                }
                userSelectionButton.setSelectedItem(timeRecordOverviewActivity.selectedUser);
                dateIntervalPicker.setDateInterval(timeRecordOverviewActivity.sortOrder);
                timeRecordSelectionDialog.show();
                timeRecordSelectionDialog.setOnDismissListener(new app.dialogs.DialogDismissListener(this, timeRecordSelectionDialog, 2));
                return;
            case 1:
                RatingBar ratingBar = (RatingBar) this.target;
                ratingBar.pendingChange = true;
                // The tag is a zero-based star index. With a rating of 3, clicking index 4 gives 5
                // and index 1 gives 2. pendingChange is set first, and the listener runs only when
                // the value changed.
                int intValue = ((Integer) view.getTag()).intValue();
                int previousRating = ratingBar.rating;
                // clicking the current top star lowers the rating to zero
                int newRating = intValue == previousRating - 1 ? 0 : intValue + 1;
                ratingBar.updateStars(newRating, false);
                if (previousRating != newRating) {
                    RatingChangedListener ratingChangedListener = ratingBar.ratingChangedListener;
                    if (ratingChangedListener != null) {
                        ratingChangedListener.onRatingChanged();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                AlertDialog alertDialog = new AlertDialog(((EntitySelectionAdapter) this.target).context);
                alertDialog.setMessageResource(R.string.txt_dataDeleteWarning);
                alertDialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
                alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
                // The clicked view and this handler go to DismissHandler kind 1, which removes the
                // row only when the warning is confirmed.
                alertDialog.setOnDismissListener(new DismissHandler(1, this, alertDialog, view));
                alertDialog.show();
                return;
            case 3:
                // The owning selection dialog, if any, is dismissed first. The click is then
                // passed on to the listener stored in the view's tag, which must be a
                // View.OnClickListener.
                SelectionDialog selectionDialog = ((ActionButtonAdapter) this.target).owner;
                if (selectionDialog != null) {
                    selectionDialog.dismiss();
                }
                ((View.OnClickListener) view.getTag()).onClick(view);
                return;
            case 4:
                WarehouseActivity warehouseActivity = (WarehouseActivity) this.target;
                // the next number follows the highest numeric balance number
                long highestNumber = 0;
                for (Balance balance : (ArrayList<Balance>) Balance.findByType(1)) {
                    try {
                        // Numbers that don't parse as a long are skipped. For "7", "12" and "A3"
                        // the input becomes 13, and with no balances of type 1 it becomes 1.
                        long number = Long.parseLong(balance.number);
                        if (number > highestNumber) {
                            highestNumber = number;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                warehouseActivity.balanceNumberInput.setText(Long.toString(highestNumber + 1));
                // The new number is saved into the balance before the details view is redrawn.
                warehouseActivity.saveFieldsToBalance();
                warehouseActivity.updateDetailsView();
                return;
            case 5:
                ListViewHorizontal listViewHorizontal = (ListViewHorizontal) this.target;
                // Without an item listener the click is dropped. A child found in the container is
                // passed on with a null AdapterView, its index as position and the adapter's item
                // id. A view not in the container gets index -1 and is only logged.
                if (listViewHorizontal.onItemClickListener != null) {
                    int indexOfChild = listViewHorizontal.container.indexOfChild(view);
                    if (indexOfChild >= 0) {
                        listViewHorizontal.onItemClickListener.onItemClick(null, view, indexOfChild, listViewHorizontal.adapter.getItemId(indexOfChild));
                        return;
                    } else {
                        AppLogger.errorTagged("Speedy", "ListViewWithoutSlider: clicked item is not a child view?!");
                        return;
                    }
                }
                return;
            case 7:
                LockscreenActivity lockscreenActivity = (LockscreenActivity) this.target;
                ScanTrigger scanTrigger = lockscreenActivity.barcodeScannerDriver;
                // Scanning starts only when a barcode scanner driver is set, and the lock screen's
                // scanner listener receives the results.
                if (scanTrigger != null) {
                    scanTrigger.triggerScan(lockscreenActivity, lockscreenActivity.scannerListener);
                    return;
                }
                return;
            case 8:
                ((CustomerDisplayFragment) this.target).promotionDirSelection.setValue("");
                SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.setString("", true);
                return;
            case 6:
            case 9:
            case 10:
                // Kinds 6, 9 and 10 were appcompat's own click handlers (alert dialog buttons,
                // action mode close, toolbar collapse), inlined here by the shrinker. appcompat on
                // the class path has its own; nothing in the app creates these kinds.
                return;
            case 11:
                RuleEditDialog ruleEditDialog = (RuleEditDialog) this.target;
                // Without a selected price level the dialog stays open with a toast. Otherwise the
                // form is written to the rule before the dialog closes.
                if (((SpinnerWithLabel) ruleEditDialog.fixBoxContainer).getSelectedItem() == null) {
                    AppUtils.showToastWithDuration(ruleEditDialog.getContext(), R.string.txt_priceLevel_select, 900);
                    return;
                } else {
                    RuleEditDialog.applyFormToRule(ruleEditDialog);
                    ruleEditDialog.dismiss();
                    return;
                }
            case 12:
                ProductCreateDialog productCreateDialog = (ProductCreateDialog) this.target;
                // Result code 2 is set before dismiss so whatever handles the dismissal can read
                // it.
                productCreateDialog.resultCode = 2;
                productCreateDialog.dismiss();
                return;
            case 13:
                ConfigurableDialog configurableDialog = (ConfigurableDialog) this.target;
                // saveVariant runs before the name check, so it runs even when the check fails and
                // the dialog stays open.
                ConfigurableDialog.saveVariant(configurableDialog);
                if (ConfigurableDialog.validateUniqueName(configurableDialog)) {
                    configurableDialog.dismiss();
                    return;
                }
                return;
            case 14:
                AccountingRuleListAdapter accountingRuleListAdapter = (AccountingRuleListAdapter) this.target;
                // The edit dialog opens only when a rule is selected and uses the adapter's
                // account type. Its closing goes to DialogDismissListener kind 12.
                if (accountingRuleListAdapter.selectedRule != null) {
                    AccountingRuleEditDialog accountingRuleEditDialog = new AccountingRuleEditDialog(view.getContext(), accountingRuleListAdapter.accountType, accountingRuleListAdapter.selectedRule);
                    accountingRuleEditDialog.setOnDismissListener(new DialogDismissListener(12, this));
                    accountingRuleEditDialog.show();
                    return;
                }
                return;
            case 15:
                EditDialog editDialog = new EditDialog(view.getContext(), 2);
                // The price level comes from the clicked view's tag. bindPriceLevel is called only
                // if the dialog already shows.
                editDialog.textOrPriceLevel = (PriceLevel) view.getTag();
                if (editDialog.isShowing()) {
                    editDialog.bindPriceLevel();
                }
                editDialog.setOnDismissListener(new androidx.fragment.app.r_2(6, this));
                editDialog.show();
                return;
            default:
                // Builds the same delete warning as kind 2 but hands it to DismissHandler kind 12.
                // That handler needs target to be a TipConfigAdapter and the view's tag to be an
                // Integer row index.
                AlertDialog alertDialog2 = new AlertDialog(view.getContext());
                alertDialog2.setMessageResource(R.string.txt_dataDeleteWarning);
                alertDialog2.setPositiveButtonResource(R.string.lbl_deleteExclamation);
                alertDialog2.setNegativeButtonResource(R.string.lbl_cancel);
                alertDialog2.setOnDismissListener(new DismissHandler(12, this, alertDialog2, view));
                alertDialog2.show();
                return;
        }
    }
}
