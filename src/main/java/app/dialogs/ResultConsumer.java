/*
 * Receives the result message of a step that runs while a progress dialog is shown, and returns
 * one of several editing screens to an editable state. For the chosen kind it first checks that
 * the screen is still alive. If it is, it closes the progress dialog and shows the message only
 * when it is a warning or error. It then reloads cashbox names into the selection button, writes
 * the form back to the edited entity, redraws the details and reopens the button's selection
 * dialog. All kinds run these steps in this order.
 */
package app.dialogs;

import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.brideto.cashbox.view.users.UsersActivity;

import app.model.tse.SimpleAlertDialog;
import app.cashbox.data.Cashbox;
import app.files2.Message2;
import app.settings3.EntityType;
import app.ui.helpers.AppUtils;
import app.users.ui.UsersInputListener;
import productgroups.ProductGroupActionHandler;
import app.products.view.ProductDetailFragment;
import customergroups.CustomerGroupButtonListener;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    /**
     * Selects how the target is cast: 0 customers, 1 tasks, 2 user groups, 3 users, 4 product
     * groups, 5 product detail fragment; any other value is treated as the customer-group
     * listener.
     */
    public final int actionKind;
    public final Object target;
    /**
     * Closed only after the result arrives and only when the screen is still alive.
     */
    public final SimpleAlertDialog progressDialog;
    /**
     * Reloaded with cashbox names and then opened again as the last step of each branch.
     */
    public final SelectionButtonWithLabel button;

    public ResultConsumer(Object target, SimpleAlertDialog progressDialog, SelectionButtonWithLabel button, int actionKind) {
        this.actionKind = actionKind;
        this.target = target;
        this.progressDialog = progressDialog;
        this.button = button;
    }

    /**
     * The argument must be a Message2, or the cast throws ClassCastException.
     */
    @Override
    public final void accept(Object object) {
        final Message2 msg;
        switch (this.actionKind) {
            case 0: {
                final CustomerEventHandler customerEventHandler = (CustomerEventHandler)this.target;
                msg = (Message2)object;
                final CustomersActivity activity = customerEventHandler.activity;
                // A finishing activity gets no dialog dismissal, toast or view updates; the result
                // is dropped.
                if (!activity.isFinishing()) {
                    this.progressDialog.dismiss();
                    // Successful results are silent; only warnings and errors are shown.
                    if (msg.isWarningOrError()) {
                        AppUtils.showMessageToast(activity, msg, 0);
                    }
                    // Names come from loadCashboxNames(false), and Cashbox.NONE is passed as the
                    // third argument.
                    this.button.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
                    activity.saveInputs();
                    activity.updateDetailsView();
                    this.button.showSelectionDialog();
                }
                return;
            }
            case 1: {
                final TasksActivity tasksActivity = (TasksActivity)this.target;
                msg = (Message2)object;
                final int n = TasksActivity.DEFAULT_FLAGS;
                if (!tasksActivity.isFinishing()) {
                    this.progressDialog.dismiss();
                    if (msg.isWarningOrError()) {
                        AppUtils.showMessageToast(tasksActivity, msg, 0);
                    }
                    // Unlike the other branches, this one passes null instead of Cashbox.NONE.
                    this.button.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), null);
                    tasksActivity.saveInputs();
                    tasksActivity.updateViews();
                    this.button.showSelectionDialog();
                }
                return;
            }
            case 2: {
                final UserGroupsActivity userGroupsActivity = (UserGroupsActivity)this.target;
                msg = (Message2)object;
                final int noSelectionIndex = UserGroupsActivity.NO_SELECTION_INDEX;
                if (!userGroupsActivity.isFinishing()) {
                    this.progressDialog.dismiss();
                    if (msg.isWarningOrError()) {
                        AppUtils.showMessageToast(userGroupsActivity, msg, 0);
                    }
                    this.button.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
                    userGroupsActivity.saveInput();
                    userGroupsActivity.updateDetails();
                    this.button.showSelectionDialog();
                }
                return;
            }
            case 3: {
                final UsersInputListener usersInputListener = (UsersInputListener)this.target;
                msg = (Message2)object;
                final UsersActivity activity2 = usersInputListener.activity;
                if (!activity2.isFinishing()) {
                    this.progressDialog.dismiss();
                    if (msg.isWarningOrError()) {
                        AppUtils.showMessageToast(activity2, msg, 0);
                    }
                    this.button.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
                    activity2.saveEntity();
                    activity2.updateView();
                    this.button.showSelectionDialog();
                }
                return;
            }
            case 4: {
                final ProductGroupActionHandler productGroupActionHandler = (ProductGroupActionHandler)this.target;
                msg = (Message2)object;
                final ProductGroupsActivity activity3 = productGroupActionHandler.activity;
                if (!activity3.isFinishing()) {
                    this.progressDialog.dismiss();
                    if (msg.isWarningOrError()) {
                        AppUtils.showMessageToast(activity3, msg, 0);
                    }
                    this.button.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
                    activity3.saveFormToGroup();
                    activity3.refreshDetails();
                    this.button.showSelectionDialog();
                }
                return;
            }
            case 5: {
                final ProductDetailFragment productDetailFragment = (ProductDetailFragment)this.target;
                msg = (Message2)object;
                // A fragment has no isFinishing, so isActive decides, and the toast uses the host
                // context.
                if (productDetailFragment.isActive()) {
                    this.progressDialog.dismiss();
                    if (msg.isWarningOrError()) {
                        AppUtils.showMessageToast(productDetailFragment.getHostContext(), msg, 0);
                    }
                    this.button.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
                    productDetailFragment.saveProductValues();
                    productDetailFragment.updateFieldVisibility();
                    this.button.showSelectionDialog();
                }
                return;
            }
            // Every kind other than 0 to 5 reaches this branch, so a target of any other type
            // fails the cast.
            default: {
                final CustomerGroupButtonListener customerGroupButtonListener = (CustomerGroupButtonListener)this.target;
                msg = (Message2)object;
                final CustomerGroupsActivity activity4 = customerGroupButtonListener.activity;
                if (!activity4.isFinishing()) {
                    this.progressDialog.dismiss();
                    if (msg.isWarningOrError()) {
                        AppUtils.showMessageToast(activity4, msg, 0);
                    }
                    this.button.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
                    activity4.saveEditedFields();
                    activity4.updateDetailsView();
                    this.button.showSelectionDialog();
                }
            }
        }
    }
}
