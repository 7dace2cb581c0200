/*
 * Routes taps in the main screen's lists by the mode given at construction: 0 is the product group
 * grid, 1 is the products grid and any other value is the user list. Each branch reads the tapped
 * item from the matching adapter, updates state held on MainActivity and then asks the activity to
 * redraw. The listener keeps no state of its own beyond the activity and the mode.
 */
package app.cashbox.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.main.MainActivity;

import app.async.ItemStatus;
import app.group.User;
import app.product.ProductGroup;
import analytics.Sounds;
import app.settings3.SettingKey;

public final class MainItemClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainItemClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 0:
                // Built-in tiles are told apart by their class. Any other item is a real group and
                // becomes both the selected and the current group.
                final ProductGroup clickedGroup = (ProductGroup) activity.productGroupsGrid.getAdapter().getItem(position);
                if (clickedGroup instanceof HomeCategory) {
                    // Home
                    activity.selectedProductGroup = ProductGroup.getById(-1L);
                    activity.currentProductGroup = ProductGroup.getById(-1L);
                } else if (clickedGroup instanceof BackCategory) {
                    // Back
                    activity.selectedProductGroup = ProductGroup.getById(activity.selectedProductGroup.parentId);
                    // Back has just moved the selection one level up through parentId. Current
                    // follows only while the new group isn't -1, so reaching -1 leaves current
                    // unchanged.
                    if (activity.selectedProductGroup.groupId != -1L) {
                        activity.currentProductGroup = activity.selectedProductGroup;
                    }
                } else {
                    activity.selectedProductGroup = clickedGroup;
                    activity.currentProductGroup = clickedGroup;
                }
                activity.updateProductGroupView();
                break;
            case 1:
                // The customer lookup runs before the product is added, and only for non-empty
                // customer text.
                if (activity.productSearchState.customer != null && !activity.productSearchState.customer.isEmpty()) {
                    activity.findCustomerByText(activity.productSearchState.customer);
                }
                // Adds the tapped product by its id, and a missing quantity becomes 1.0. The
                // long-click path passes true for the two flags that are false here.
                activity.addPositionWithStockCheck(activity.productsGrid.getAdapter().getItemId(position),
                        activity.productSearchState.quantity == null ? 1.0 : activity.productSearchState.quantity,
                        activity.productSearchState.price,
                        activity.productSearchState.discount,
                        activity.productSearchState.bookingText,
                        false,
                        false,
                        activity.productSearchState.hasQuantity,
                        activity.productSearchState.hasPrice);
                // Clears the search once the product is added, and only when it holds text, so an
                // empty field is left alone.
                if (activity.searchEdit.length() > 0) {
                    activity.searchEdit.setText("");
                }
                break;
            default:
                User user = (User) activity.userListView.getAdapter().getItem(position);
                // With a single user in the list, the tap goes to handleUserLogin whatever that
                // user's status is.
                if (activity.userListView.getAdapter().getCount() == 1) {
                    activity.handleUserLogin(user);
                } else if (user.status != ItemStatus.ACTIVE) {
                    // A non-active user is logged off: the context is memorised first, then the
                    // receipt view is cleared and the layout updated. If isCurrent still holds
                    // after the logoff, the lock screen is opened.
                    Sounds.soundPlayer.playLogoutSound();
                    activity.memorizeUserContext();
                    user.logoff(true);
                    activity.receiptView.showReceipt(null, true, false);
                    activity.updateLayout();
                    if (user.isCurrent()) {
                        activity.startActivity(new Intent(activity, LockscreenActivity.class));
                    }
                } else if (!user.isCurrent()) {
                    // An active user who isn't current is logged in, and login gets false when
                    // QUICK_USER_SWITCH is on. Tapping the active current user does nothing.
                    Sounds.soundPlayer.playLoginSound();
                    activity.memorizeUserContext();
                    activity.receiptView.showReceipt(null, true, false);
                    user.login(!SettingKey.QUICK_USER_SWITCH.getBoolean());
                    activity.onUserSwitched();
                    activity.updateLayout();
                    activity.updateProductGroupView();
                }
        }
    }
}
