/*
 * Handles the closing of a dialog for one of many screens, choosing the action from an integer
 * kind fixed at construction. Most kinds check whether the dialog closed with result 3 and then
 * mark the selected record deleted, cancel it, wipe data or start a follow-up. After that they
 * move the screen's selection and redraw its list and details. Other kinds copy the values picked
 * in the dialog (users, date intervals, variant groupings) back into the owning object on every
 * dismissal. The owner and dialog must have the concrete types the chosen kind casts to.
 */
package app.dialogs;

import app.pelsavio.ClickListener;

import android.content.DialogInterface;
import android.content.Intent;

import app.timerecord.ScannerDialog;
import app.timerecord.ViewClickHandler;

import com.brideto.cashbox.view.basicsettings.CreditsActivity;
import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;
import com.brideto.cashbox.view.settings.ApplicationClearDataActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.pepperm.cashbox.demo.R;

import app.notification.SelectionDialog;

import app.dialogs.RemoteSupport;

import app.model.tse.FullscreenDialog;
import app.model.tse.AlertDialog;

import app.async.DateIntervalEnum;
import app.async.ItemStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.TypedHolder;

import app.cashbox.dialog.ConfigurableDialog;

import app.products.view.DialogButtonClickListener;
import app.products.view.NewProductClickListener;
import app.products.view.ProductCreateDialog;

import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductPricingRule;
import app.product.ProductVariant;

import app.database.DBManager;
import app.log.AppLogger;
import app.network.NetworkManager;
import app.files2.Message2;
import app.ui.helpers.AppUtils;
import app.cashbox.data.Discount;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.settings3.EntityType;
import app.receipt.Balance;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.group.User;
import app.users.ui.UserListAdapter;
import app.db.CashboxDbHelper;
import datepicker.DateIntervalDialog;
import time.DateTime;

/**
 * One instance is registered as a dismiss listener; its three fields together decide what happens
 * when that dialog closes.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Selects the branch in onDismiss: kinds 0 to 16 each have their own branch, and any other
     * value falls through to the customer-group deletion branch.
     */
    public final int actionKind;
    /**
     * Its runtime type must match actionKind (an activity, a click handler, a date interval picker
     * or a button listener), otherwise the cast in onDismiss throws ClassCastException.
     */
    public final Object owner;
    /**
     * The dialog being dismissed; its result, pickers, selected items or product are read only
     * after it has closed.
     */
    public final FullscreenDialog dialog;

    public DialogDismissListener(Object owner, FullscreenDialog dialog, int actionKind) {
        this.actionKind = actionKind;
        this.owner = owner;
        this.dialog = dialog;
    }

    /**
     * Runs once per dismissal; kinds 2, 5, 11, 12 and 14 act however the dialog was closed, while
     * the rest branch on the dialog's result or result code.
     */
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        final Customer customer;
        final User user;
        switch (this.actionKind) {
            case 0: {
                final CustomersActivity activity = (CustomersActivity)this.owner;
                // Only result 3 deletes; any other result leaves the customer and the screen as
                // they were.
                if (((AlertDialog)this.dialog).result == 3) {
                    // The next row is found before the deletion and refresh, from the list as
                    // currently shown. With 5 rows and the current customer at index 2, row 3 is
                    // chosen; at index 4, 4 < 4 fails and no next customer exists.
                    int index3 = ((CustomerListAdapter) activity.customerListView.getAdapter()).findPositionById(activity.customer.customerId);
                    if (index3 < activity.customerListView.getCount() - 1) {
                        customer = (Customer)activity.customerListView.getItemAtPosition(index3 + 1);
                    }
                    else {
                        customer = null;
                    }
                    Customer customer2;
                    if (customer == null) {
                        // With no following row, the selection falls back to whatever
                        // Customer.getById returns for id -1.
                        customer2 = Customer.getById(-1L);
                    }
                    else {
                        customer2 = customer;
                    }
                    // An already deleted customer is not logged or saved again, but the toast and
                    // selection change still happen; deleting also clears the default-customer
                    // flag.
                    if (activity.customer.status != ItemStatus.DELETED) {
                        ProtocolEntry.logDeleted(activity.customer.customerId, activity.customer.name, EntityType.CUSTOMER);
                        activity.customer.status = ItemStatus.DELETED;
                        activity.customer.defaultCustomer = false;
                        activity.customer.save();
                    }
                    AppUtils.showToastWithDuration(activity, R.string.txt_dataDeleteSuccess, 900);
                    // The new selection is set before refreshList and updateDetailsView so both
                    // work on it rather than on the deleted customer.
                    activity.customer = customer2;
                    activity.refreshList();
                    activity.updateDetailsView();
                    break;
                }
                break;
            }
            case 1: {
                final DiscountsActivity activity2 = (DiscountsActivity)this.owner;
                if (((AlertDialog)this.dialog).result == 3) {
                    // Same guard as for customers, but the selection always goes to the id -1
                    // lookup instead of the next row.
                    if (activity2.selectedDiscount.status != ItemStatus.DELETED) {
                        ProtocolEntry.logDeleted(activity2.selectedDiscount.id, activity2.selectedDiscount.text, EntityType.DISCOUNT);
                        activity2.selectedDiscount.status = ItemStatus.DELETED;
                        activity2.selectedDiscount.save();
                    }
                    AppUtils.showToastWithDuration(activity2, R.string.txt_dataDeleteSuccess, 900);
                    activity2.selectedDiscount = Discount.getById(-1L);
                    activity2.refreshList();
                    activity2.updateViews();
                    break;
                }
                break;
            }
            case 2: {
                // Here the owner is a click handler whose target is the time record screen; the
                // dialog's target is a selection button and its content a date interval picker,
                // and both are applied on any dismissal before the view is refreshed.
                final ViewClickHandler owner = (ViewClickHandler)this.owner;
                ((TimeRecordOverviewActivity)owner.target).selectedUser = (User)((SelectionButtonWithLabel)((ScannerDialog)this.dialog).target).getFirstSelectedEntity(true);
                ((TimeRecordOverviewActivity)owner.target).sortOrder = ((DateIntervalPicker)((ScannerDialog)this.dialog).content).getDateInterval();
                ((TimeRecordOverviewActivity)owner.target).refreshView();
                break;
            }
            case 3: {
                final UsersActivity activity3 = (UsersActivity)this.owner;
                if (((AlertDialog)this.dialog).result == 3) {
                    // Same next-row rule as for customers: the following user is chosen only when
                    // the current one is not in the last row.
                    int index5 = ((UserListAdapter) activity3.userListView.getAdapter()).positionOfId(activity3.currentUser.userId);
                    if (index5 < activity3.userListView.getCount() - 1) {
                        user = (User)activity3.userListView.getItemAtPosition(index5 + 1);
                    }
                    else {
                        user = null;
                    }
                    User user2;
                    if (user == null) {
                        user2 = User.findById(-1L);
                    }
                    else {
                        user2 = user;
                    }
                    Message2 m;
                    // Three outcomes: already deleted gives an info message and nothing is saved;
                    // the same object as User.currentUser() (reference identity) gives an error
                    // and nothing is saved; otherwise the user is logged, marked deleted and
                    // saved.
                    if (activity3.currentUser.status == ItemStatus.DELETED) {
                        m = Message2.newInfo();
                    }
                    else if (User.currentUser() == activity3.currentUser) {
                        m = Message2.newError();
                        m.setResource(R.string.txt_userDeleteError);
                    }
                    else {
                        ProtocolEntry.logDeleted(activity3.currentUser.userId, activity3.currentUser.userName, EntityType.USER);
                        activity3.currentUser.status = ItemStatus.DELETED;
                        activity3.currentUser.save();
                        m = Message2.newInfo();
                    }
                    // The refusal shows the message's own text, while both info outcomes show the
                    // generic delete-success toast.
                    if (m.isWarningOrError()) {
                        AppUtils.showToastShort(activity3, m.text);
                    }
                    else {
                        AppUtils.showToastWithDuration(activity3, R.string.txt_dataDeleteSuccess, 900);
                    }
                    // The selection moves to the next user even when deleting the logged-in user
                    // was refused.
                    activity3.currentUser = user2;
                    activity3.refreshList();
                    activity3.updateView();
                    break;
                }
                break;
            }
            case 4: {
                final WarehouseActivity activity4 = (WarehouseActivity)this.owner;
                if (((AlertDialog)this.dialog).result == 3) {
                    // The balance is cancelled rather than flagged deleted, and no protocol entry
                    // is written in this branch.
                    activity4.currentBalance.cancel();
                    AppUtils.showToastWithDuration(activity4, R.string.txt_dataDeleteSuccess, 900);
                    activity4.currentBalance = Balance.findById(-1L);
                    activity4.refreshBalanceList();
                    activity4.updateDetailsView();
                    break;
                }
                break;
            }
            case 5: {
                // The start and end dates are read from the dialog's two pickers.
                DateTime value = ((DateIntervalDialog)this.dialog).startPicker.getDate();
                DateTime value2 = ((DateIntervalDialog)this.dialog).endPicker.getDate();
                // Swaps so the earlier date comes first: a start later than the end ends up as the
                // end, and equal dates are left alone.
                if (value.compareTo(value2) > 0) {
                    final DateTime lastChange = value;
                    value = value2;
                    value2 = lastChange;
                }
                final StringBuilder builder = new StringBuilder();
                // The builder holds the formatted start followed by a comma, and a_2.k gets the
                // end, the same format and that builder; its result is stored in the single
                // INDIVIDUAL constant, so every reader of that constant sees the new value.
                DateIntervalEnum.INDIVIDUAL.value = aavax.xml.stream.a_2.k(value2, CashboxDbHelper.timestampFormat, builder.append(value.format(CashboxDbHelper.timestampFormat)).append(','));
                // The picker is notified only after the shared value has been set.
                DateIntervalPicker.notifySelectionChanged((DateIntervalPicker)this.owner);
                break;
            }
            case 6: {
                final MainActivity activity5 = (MainActivity)this.owner;
                // Result 3 opens the system date settings and skips the refresh; any other result
                // updates the clock and rechecks the TSE state right away.
                if (((AlertDialog)this.dialog).result == 3) {
                    activity5.startActivity(new Intent("android.settings.DATE_SETTINGS"));
                    break;
                }
                activity5.updateClock();
                activity5.checkTseState();
                break;
            }
            case 7: {
                final MainActivity activity6 = (MainActivity)this.owner;
                // A position is added only when the create dialog reports result code 1 and holds
                // a product that exists and is not marked deleted.
                if (((ProductCreateDialog)this.dialog).resultCode == 1 && ((ProductCreateDialog)this.dialog).product != null && ((ProductCreateDialog)this.dialog).product.status != ItemStatus.DELETED) {
                    final Product product = ((ProductCreateDialog)this.dialog).product;
                    double quantity;
                    // A missing search quantity counts as one piece: null gives 1.0, while a
                    // stored 2.5 is used as is.
                    if (activity6.productSearchState.quantity == null) {
                        quantity = 1.0;
                    }
                    else {
                        quantity = activity6.productSearchState.quantity;
                    }
                    // Price, discount, booking text and the two has-flags come unchanged from the
                    // current product search state.
                    activity6.addPositionWithStockCheck(product.productId, quantity, activity6.productSearchState.price, activity6.productSearchState.discount, activity6.productSearchState.bookingText, false, false, activity6.productSearchState.hasQuantity, activity6.productSearchState.hasPrice);
                }
                break;
            }
            case 8: {
                final PrintersActivity activity7 = (PrintersActivity)this.owner;
                if (((AlertDialog)this.dialog).result == 3) {
                    // Same flow as the balance deletion: cancel, toast, id -1 lookup, then the
                    // list and form are reloaded.
                    activity7.currentPrinter.cancel();
                    AppUtils.showToastWithDuration(activity7, R.string.txt_dataDeleteSuccess, 900);
                    activity7.currentPrinter = Printer2.findById(-1L);
                    activity7.refreshPrinterList();
                    activity7.loadPrinterToForm();
                    break;
                }
                break;
            }
            case 9: {
                final ProductGroupsActivity activity8 = (ProductGroupsActivity) this.owner;
                if (((AlertDialog)this.dialog).result == 3) {
                    // Product groups follow the soft-delete pattern: log and save once, then
                    // select the id -1 group.
                    if (activity8.currentGroup.status != ItemStatus.DELETED) {
                        ProtocolEntry.logDeleted(activity8.currentGroup.groupId, activity8.currentGroup.text, EntityType.PRODUCTGROUP);
                        activity8.currentGroup.status = ItemStatus.DELETED;
                        activity8.currentGroup.save();
                    }
                    AppUtils.showToastWithDuration(activity8, R.string.txt_dataDeleteSuccess, 900);
                    activity8.currentGroup = ProductGroup.getById(-1L);
                    activity8.refreshListView();
                    activity8.refreshDetails();
                    break;
                }
                break;
            }
            case 10: {
                final ProductPriceLevelRuleEditActivity activity9 = (ProductPriceLevelRuleEditActivity)this.owner;
                // Any result other than 3 leaves the inactive rules in place.
                if (((AlertDialog)this.dialog).result != 3) {
                    break;
                }
                // The loop runs over a copy, so any change cancel() makes to the collection that
                // getInactiveRules returned does not affect the iteration.
                final Iterator<ProductPricingRule> iterator = new ArrayList<ProductPricingRule>(ProductPricingRule.getInactiveRules()).iterator();
                while (iterator.hasNext()) {
                    iterator.next().cancel();
                }
                // Caches are cleared after all rules are cancelled and before the adapter is
                // rebuilt from the data.
                DBManager.cleanupCaches();
                activity9.setupAdapter();
                break;
            }
            case 11: {
                final DateIntervalDialog dateIntervalDialog = (DateIntervalDialog)this.dialog;
                final DateTime date = dateIntervalDialog.startPicker.getDate();
                final DateTime date2 = dateIntervalDialog.endPicker.getDate();
                // Kinds 11 and 12 differ only in setDateRange versus setTimeRange; both pass the
                // pickers' values in the order read and apply them on every dismissal.
                final DialogButtonClickListener dialogButtonClickListener = (DialogButtonClickListener)this.owner;
                ((ProductPricingRule)dialogButtonClickListener.dialogOwner.dataObject).setDateRange(date, date2);
                dialogButtonClickListener.dialogOwner.refresh();
                break;
            }
            case 12: {
                final DateIntervalDialog dateIntervalDialog2 = (DateIntervalDialog)this.dialog;
                final DateTime date3 = dateIntervalDialog2.startPicker.getDate();
                final DateTime date4 = dateIntervalDialog2.endPicker.getDate();
                final DialogButtonClickListener dialogButtonClickListener2 = (DialogButtonClickListener)this.owner;
                ((ProductPricingRule)dialogButtonClickListener2.dialogOwner.dataObject).setTimeRange(date3, date4);
                dialogButtonClickListener2.dialogOwner.refresh();
                break;
            }
            case 13: {
                // The owner is a click listener; the product create dialog it belongs to is the
                // one finished here.
                final ProductCreateDialog dialogOwner = ((NewProductClickListener)this.owner).dialogOwner;
                if (((AlertDialog)this.dialog).result == 3) {
                    ProductCreateDialog.buildProduct(dialogOwner);
                    // The result code is set before dismiss so that whatever handles that dialog's
                    // dismissal, as the kind 7 branch does, reads 1.
                    dialogOwner.resultCode = 1;
                    dialogOwner.dismiss();
                    break;
                }
                break;
            }
            case 14: {
                // The owner is a click listener wrapping a configurable dialog whose secondary
                // list holds the product variants and whose item is the variant being edited.
                final ConfigurableDialog owner2 = (ConfigurableDialog)((ClickListener)this.owner).owner;
                final ArrayList al = new ArrayList();
                // Each selected entry is compared by equals with every variant name, so a name
                // shared by several variants adds all of them.
                for (final Object selected : ((SelectionDialog)this.dialog).getSelectedItems()) {
                    for (final ProductVariant productVariant : (List<ProductVariant>)owner2.secondary) {
                        if (productVariant.getName().equals(selected)) {
                            al.add(productVariant);
                        }
                    }
                }
                // The edited variant is always added, so the list is never empty and the size
                // check below always passes.
                al.add((ProductVariant)owner2.item);
                if (al.size() != 0) {
                    // Every listed variant sharing the edited variant's old position (except -1)
                    // is reset to -1 and flagged changed, which dissolves the old grouping first.
                    final int position = ((ProductVariant)owner2.item).position;
                    for (final ProductVariant productVariant2 : (List<ProductVariant>)owner2.secondary) {
                        if (productVariant2.position == position && productVariant2.position != -1) {
                            productVariant2.position = -1;
                            productVariant2.changed = true;
                        }
                    }
                    // Only when at least one other variant was selected does the group get a new
                    // position; with the item alone, no new position is assigned.
                    if (al.size() != 1) {
                        // find the lowest position number not used by any variant
                        int i = 1;
                        // Scans from 1 and restarts over the whole list after each hit. With
                        // positions 1, 2 and 4 in use, i moves to 2, then to 3, finds no match and
                        // stops at 3.
                        search: while (i < 9999999) {
                            for (final ProductVariant productVariant3 : (List<ProductVariant>)owner2.secondary) {
                                if (productVariant3.position == i) {
                                    i++;
                                    continue search;
                                }
                            }
                            break;
                        }
                        // All grouped variants take the free position, and only those whose value
                        // actually changes are flagged.
                        for (final ProductVariant productVariant4 : (ArrayList<ProductVariant>)al) {
                            if (productVariant4.position != i) {
                                productVariant4.position = i;
                                productVariant4.changed = true;
                            }
                        }
                    }
                }
                // The fields are reloaded even when the grouping did not change.
                owner2.loadVariantFields();
                break;
            }
            case 15: {
                final CreditsActivity activity10 = (CreditsActivity)this.owner;
                // Only result 3 opens the remote support dialog; other results do nothing.
                if (((AlertDialog)this.dialog).result == 3) {
                    final int defaultCode = CreditsActivity.defaultCode;
                    final AlertDialog alertDialog = new AlertDialog(activity10);
                    alertDialog.setMessage(CreditsActivity.buildRemoteSupportMessage(activity10, null));
                    alertDialog.setTitleIcon(R.drawable.remotesupport);
                    alertDialog.setTitle(R.string.lbl_remoteSupport);
                    alertDialog.setNegativeButtonResource(R.string.lbl_remoteSupportFinish);
                    alertDialog.setIndeterminateVisible(true);
                    // The new alert dialog is shown with a spinning indicator and its own dismiss
                    // listener before the session is started.
                    alertDialog.setOnDismissListener(new androidx.fragment.app.r_2(5, alertDialog));
                    alertDialog.show();
                    final RemoteSupport remoteSupport = RemoteSupport.getInstance();
                    // The listener is replaced on every confirmation, even while a session is
                    // already running, so status goes to the newest dialog.
                    remoteSupport.listener = new TypedHolder(this, alertDialog, 22, false);
                    // The status text is reset and the session marked started only when it is not
                    // running yet.
                    if (!remoteSupport.started) {
                        remoteSupport.statusText = "";
                        remoteSupport.started = true;
                        AppLogger.info("Remote support: starting...");
                        // When offline, start is never called; an error message is handed straight
                        // to the listener instead.
                        if (!NetworkManager.getInstance().isConnected()) {
                            final TypedHolder listener = (TypedHolder)remoteSupport.listener;
                            if (listener != null) {
                                final Message2 message = Message2.newError();
                                message.setResource(R.string.lbl_services_http_444);
                                listener.onResult(message);
                            }
                        }
                        else {
                            remoteSupport.start("");
                        }
                    }
                    break;
                }
                break;
            }
            case 16: {
                final ApplicationClearDataActivity activity11 = (ApplicationClearDataActivity)this.owner;
                final AlertDialog alertDialog2 = (AlertDialog)this.dialog;
                if (alertDialog2.result == 3) {
                    // The typed text is upper-cased and trimmed, while the resource phrase is only
                    // upper-cased, so case and surrounding spaces in the input are ignored.
                    if (alertDialog2.getInputText().toUpperCase().trim().equals(activity11.getString(R.string.lbl_deleteAllDataConfirmASCII).toUpperCase())) {
                        // All data is wiped, then the screen closes.
                        DBManager.wipeAllData();
                        AppUtils.showToast(activity11, R.string.txt_deleteAllDataSuccess);
                        activity11.finish();
                    }
                    else {
                        // On a wrong phrase nothing is deleted and the screen stays open.
                        AppUtils.showToast(activity11, R.string.txt_wrongPhrase);
                    }
                    break;
                }
                break;
            }
            // Every kind not handled above ends up here and is treated as a customer-group
            // deletion.
            default: {
                final CustomerGroupsActivity activity12 = (CustomerGroupsActivity)this.owner;
                if (((AlertDialog)this.dialog).result == 3) {
                    if (activity12.currentCustomerGroup.status != ItemStatus.DELETED) {
                        ProtocolEntry.logDeleted(activity12.currentCustomerGroup.groupId, activity12.currentCustomerGroup.text, EntityType.CUSTOMERGROUP);
                        activity12.currentCustomerGroup.status = ItemStatus.DELETED;
                        activity12.currentCustomerGroup.save();
                    }
                    AppUtils.showToastWithDuration(activity12, R.string.txt_dataDeleteSuccess, 900);
                    activity12.currentCustomerGroup = CustomerGroup.getById(-1L);
                    activity12.refreshList();
                    activity12.updateDetailsView();
                    break;
                }
                break;
            }
        }
    }
}
