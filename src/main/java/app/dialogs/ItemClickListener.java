/*
 * Handles taps on list and grid rows for several screens in one OnItemClickListener, with kind
 * choosing the screen and target being that screen. The editing screens all follow the same order:
 * save the form into the current entity, make the tapped row current, refresh the list, then
 * redraw the details, so unsaved edits land on the entity they were made for. The other kinds
 * navigate: they open a user's time records, open a receipt list for a coupon row, or log a user
 * in from the lock screen either directly or through a password screen. Kind 6 does nothing, and
 * any value outside 0 to 9 is treated as the customer groups screen.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.cashbox.data.Discount;
import app.cashbox.data.Printer2;
import app.customer.Customer;
import app.customer.CustomerGroup;
import customergroups.CustomerGroupListAdapter;
import app.group.User;
import app.log.AppLogger;
import app.product.ProductGroup;
import productgroups.ProductGroupListAdapter;
import app.receipt.Balance;
import app.report.timerecords.ItemAmount;
import app.selection.DiscountListAdapter;
import app.settings3.SettingKey;
import app.warehouse.WarehouseListAdapter;

import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordUserStatusActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.pepperm.cashbox.demo.R;

import java.util.Objects;


public final class ItemClickListener implements AdapterView.OnItemClickListener {

    public final int kind;   // selects the handled list

    public final Object target; // parent/caller

    public ItemClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long position) {
        switch(kind) {
            case 0: { // Customer selection
                final CustomersActivity a = (CustomersActivity)target;
                // Saving must come first. Once customer points at the tapped row, a save would
                // write the form into the wrong entry.
                a.saveFields();
                a.customer = (Customer) a.customerListView.getAdapter().getItem(pos);
                a.refreshList();
                a.updateDetailsView();
                break;
            }
            case 1: { // DiscountsActivity
                final DiscountsActivity a = (DiscountsActivity)target;
                a.saveFields();
                // The tapped discount is read straight from the adapter's items list at pos.
                a.selectedDiscount = (Discount) ((DiscountListAdapter) a.discountListView.getAdapter()).items.get(pos);
                a.refreshList();
                a.updateViews();
                break;
            }
            case 2: { // TimeRecordUserStatusActivity
                final TimeRecordUserStatusActivity a = (TimeRecordUserStatusActivity)target;
                // getItemIdAtPosition returns -1, the invalid row id, for example when the grid
                // has no adapter, and then nothing is opened.
                final long userId = a.userGridView.getItemIdAtPosition(pos);
                if (userId != -1) {
                    final Intent intent = new Intent(Objects.requireNonNull(a), TimeRecordOverviewActivity.class);
                    // The time record screen receives the id under the key userID.
                    intent.putExtra("userID", userId);
                    a.startActivity(intent);
                }

                break;
            }
            case 3: { // UsersActivity
                final UsersActivity a = (UsersActivity)target;
                a.saveEntity();
                a.currentUser = (User) a.userListView.getAdapter().getItem(pos);
                a.refreshList();
                a.updateView();
                break;
            }
            case 4: { // WarehouseActivity
                final WarehouseActivity a = (WarehouseActivity)target;
                a.saveFieldsToBalance();
                a.currentBalance = (Balance) ((WarehouseListAdapter) a.balanceListView.getAdapter()).getItem(pos);
                a.refreshBalanceList();
                a.updateDetailsView();
                break;
            }
            case 5: { // LockscreenActivity
                final LockscreenActivity a = (LockscreenActivity)target;
                final User user = (User) a.userGridView.getAdapter().getItem(pos);
                // A user with an empty password is logged in at once. login is passed true only
                // while QUICK_USER_SWITCH is off.
                if (user.password.isEmpty()) {
                    user.login(!SettingKey.QUICK_USER_SWITCH.booleanValue());
                    AppLogger.warn("LockscreenActivity.refreshUserListView: Leave without password popup");
                    a.leaveLockscreen();
                } else {
                    // Otherwise the password screen opens with the stored password to compare
                    // against and the user's id as payloadLong. Its result comes back under
                    // request code 1.
                    final Intent intent = new Intent(Objects.requireNonNull(a), PasswordActivity.class);
                    intent.putExtra("message", R.string.txt_passwordLockscreen);
                    intent.putExtra("pwcompare", user.password);
                    intent.putExtra("pwEncode", true);
                    intent.putExtra("pwhint", R.string.txt_passwordForgotten_Settings);
                    intent.putExtra("dimBackground", false);
                    intent.putExtra("allowExit", true);
                    intent.putExtra("payloadLong", user.id);
                    a.startActivityForResult(intent, 1);
                }
                break;
            }
            case 6:
                // Kind 6 was appcompat's own item click of its spinner popup, inlined here by the
                // shrinker. appcompat on the class path handles it itself; nothing in the app
                // creates this kind.
                break;
            case 7 : {
                final PrintersActivity a = (PrintersActivity)target;
                // The form is saved before currentPrinter changes, so edits stay with the printer
                // they were made on.
                a.saveFormToPrinter();
                a.currentPrinter = (Printer2) a.printerListView.getAdapter().getItem(pos);
                a.refreshPrinterList();
                // Polling is stopped and started again after currentPrinter has changed.
                a.stopPolling();
                a.startPolling();
                // The new printer is loaded into the form last, after the list refresh and the
                // polling restart.
                a.loadPrinterToForm();
                break;
            }
            case 8: {  // ProductGroupsActivity
                final ProductGroupsActivity a = (ProductGroupsActivity)target;
                a.saveFormToGroup();
                // The tapped group is read from the adapter's groups list at pos.
                a.currentGroup = (ProductGroup) ((ProductGroupListAdapter) a.productGroupListView.getAdapter()).groups.get(pos);
                a.refreshListView();
                a.refreshDetails();
                break;
            }
            case 9: { // CouponOverviewActivity
                final CouponOverviewActivity a = (CouponOverviewActivity)target;
                // The receipt list is opened for the id of the tapped row's item, passed under the
                // key balanceID.
                final ItemAmount itemAmount = (ItemAmount) a.dataListView.getAdapter().getItem(pos);

                final Intent intent = new Intent(Objects.requireNonNull(a), ReceiptsSelectionActivity.class);
                intent.putExtra("balanceID", itemAmount.item.id);
                a.startActivity(intent);
                break;
            }
            default: { // CustomerGroupsActivity
                final CustomerGroupsActivity a = (CustomerGroupsActivity)target;
                a.saveEditedFields();
                // As in the other editing kinds, the form is saved before the current group is
                // replaced. The return here has the same effect as break.
                a.currentCustomerGroup = (CustomerGroup) ((CustomerGroupListAdapter) a.customerGroupListView.getAdapter()).customerGroups.get(pos);
                a.refreshList();
                a.updateDetailsView();
                return;
            }
        }
    }
}
