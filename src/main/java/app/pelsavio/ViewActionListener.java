/*
 * Serves as one click listener shared by many unrelated screens, dialogs and views: the actionId
 * given at construction picks a branch, and the untyped target is cast to the type that branch
 * expects. Many branches close a dialog or activity, toggle a control or hand the click to a
 * static handleViewClick helper of the target class. A few do more, such as computing the next
 * task number, replaying key events from a keyboard button's tag, animating a filter box or
 * starting a device self test. A target whose type does not match its actionId fails with a
 * ClassCastException on click.
 */
package app.pelsavio;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import app.cashbox.ui.PaymentRecoveryTask;
import ui.peripherals.CustomerDisplayFragment;
import ui.peripherals.DigitalReceiptFragment;
import datepicker.DateIntervalDialog;
import app.group.TimeRecordTask;
import app.helper.CashboxUtils;
import app.layout.settings.CommandSelectionDialog;
import app.log.AppLogger;
import app.model.tse.FullscreenDialog;
import app.notification.AnimationUpdateHandler;
import app.notification.AnimatorEventHandler;
import app.notification.CashboxKeyboard;
import app.notification.DirectorySelectionDialog;
import app.notification.MultiModeDialog;
import app.notification.NotificationCenterFragment;
import app.notification.PopupMenuDialog;
import app.products.view.PriceBulkAdapter;
import app.receipts.DigitalReceiptDriverManager;
import app.receipts.DigitalReceiptService;
import app.timerecord.ScannerDialog;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.brideto.cashbox.model.devices.printer.AddressSelectionDialog_PrinterSiiAbstract;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.view.pelsavio.CustomerInfoActivity;
import com.brideto.cashbox.view.discounts.DiscountSelectionActivity;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.cashbox.view.general.NFCActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;
import com.brideto.cashbox.view.general.attachment.AttachmentsSymbolView;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.main.PrinterSelectionActivity;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToastMsgActivity;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_AbstractDeviceList;

import java.io.File;

public final class ViewActionListener implements View.OnClickListener {

    /**
     * Fixed at construction; 0 to 28 map to explicit cases, and every other value falls through to
     * the price bulk adapter's delete handling.
     */
    public final int actionId;

    /**
     * The object the click acts on; its required runtime type depends on actionId, for example a
     * String help text for 6 and a CashboxKeyboard for 7.
     */
    public final Object target;

    public ViewActionListener(int actionId, Object target) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        int actionId = this.actionId;
        Object target = this.target;
        switch (actionId) {
            case 0:
                ((CustomerInfoActivity) target).finish();
                return;
            case 1:
                DiscountSelectionActivity discountSelectionActivity = (DiscountSelectionActivity) target;
                // Finishes with RESULT_CANCELED, so the caller's onActivityResult sees a cancel.
                discountSelectionActivity.setResult(Activity.RESULT_CANCELED);
                discountSelectionActivity.finish();
                return;
            case 2:
                DiscountsActivity.handleViewClick((DiscountsActivity) target, view);
                return;
            case 3:
                TasksActivity tasksActivity = (TasksActivity) target;
                long max = 0;
                // Takes the largest task number that parses as a long among the active tasks;
                // numbers that do not parse are skipped silently.
                for (TimeRecordTask task : TimeRecordTask.getActive()) {
                    try {
                        long taskNumber = Long.parseLong(task.taskNumber);
                        if (taskNumber > max) {
                            max = taskNumber;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                // no numeric task number yet: numbering starts after 40000
                if (max == 0) {
                    // A numeric maximum of 0 or below also lands here; for example, active numbers
                    // "0" and "X1" give 40001, while "40012", "A7" and "39999" give 40013.
                    max = 40000;
                }
                tasksActivity.numberInput.setText(Long.toString(max + 1));
                // The text is set first, so the new number is already in the field when the inputs
                // are saved and the views refreshed.
                tasksActivity.saveInputs();
                tasksActivity.updateViews();
                return;
            case 4:
                AddressSelectionDialog_PrinterSiiAbstract.handleViewClick((AddressSelectionDialog_PrinterSiiAbstract) target, view);
                return;
            case 5:
                AddressSelectionDialog_AbstractDeviceList.handleViewClick((AddressSelectionDialog_AbstractDeviceList) target, view);
                return;
            case 6:
                // The target here is the help text itself, shown in the clicked view's context.
                CashboxUtils.showHelpText(view.getContext(), (String) target);
                return;
            case 7:
                CashboxKeyboard cashboxKeyboard = (CashboxKeyboard) target;
                if (cashboxKeyboard.eventListener != null) {
                    // Each keyboard key stores the key events it sends as its view tag; a key
                    // without a tag is logged and ignored.
                    KeyEvent[] keyEvents = (KeyEvent[]) view.getTag();
                    if (keyEvents == null) {
                        AppLogger.error("CashboxKeyboard.clickListener: keyEvents is null! Cannot process click event!");
                        return;
                    }
                    // Events are dispatched in tag order to the activity of the keyboard's
                    // listener, which must be a PaymentRecoveryTask; with no listener set, the
                    // click is ignored.
                    for (KeyEvent ev : keyEvents) {
                        ((PaymentRecoveryTask) cashboxKeyboard.eventListener).activity.dispatchKeyEvent(ev);
                    }
                    return;
                }
                return;
            case 8:
                DirectorySelectionView directorySelectionView = (DirectorySelectionView) target;
                DirectorySelectionDialog directoryDialog = new DirectorySelectionDialog(directorySelectionView.getContext());
                String selectedPath = directorySelectionView.getSelectedPath(false);
                // The dialog opens at the view's selected path, used as both its initial and its
                // current directory, and refresh runs only after both are set.
                directoryDialog.currentDirectory = directoryDialog.initialDirectory = new File(selectedPath);
                directoryDialog.refresh();
                // Dismissal is handled by a DismissHandler bound to this view and this dialog with
                // action 6.
                directoryDialog.setOnDismissListener(new DismissHandler(directorySelectionView, directoryDialog, 6));
                directoryDialog.show();
                return;
            case 9:
                FilterSelectionBox filterSelectionBox = (FilterSelectionBox) target;
                ValueAnimator animation;
                // Each click flips filtersApplied and animates between the two selection values:
                // forward from primary to secondary when applying, backward when removing.
                if (!filterSelectionBox.filtersApplied) {
                    animation = ValueAnimator.ofInt(filterSelectionBox.primarySelection, filterSelectionBox.secondarySelection);
                    filterSelectionBox.filtersApplied = true;
                } else {
                    // Before animating back, the grid is reset to its first item.
                    filterSelectionBox.gridView.setSelection(0);
                    animation = ValueAnimator.ofInt(filterSelectionBox.secondarySelection, filterSelectionBox.primarySelection);
                    filterSelectionBox.filtersApplied = false;
                }
                animation.addUpdateListener(new AnimationUpdateHandler(0, filterSelectionBox));
                animation.addListener(new AnimatorEventHandler(filterSelectionBox, 0));
                // Both directions last one second; the update handler and the event handler both
                // receive the box with action 0.
                animation.setDuration(1000L);
                animation.start();
                return;
            case 10:
                NFCActivity.handleViewClick((NFCActivity) target, view);
                return;
            case 11:
                ((NotificationCenterFragment) target).dismiss();
                return;
            case 12:
                PopupMenuDialog popupMenuDialog = (PopupMenuDialog) target;
                // Index -1 records that no menu entry was chosen before the dialog closes.
                popupMenuDialog.selectedIndex = -1;
                popupMenuDialog.dismiss();
                return;
            case 13:
                SelectionButtonWithLabel selectionButtonWithLabel = (SelectionButtonWithLabel) target;
                // Read-only buttons ignore clicks.
                if (!selectionButtonWithLabel.readonly) {
                    selectionButtonWithLabel.showSelectionDialog();
                    return;
                }
                return;
            case 14:
                SpinnerWithLabel spinnerWithLabel = (SpinnerWithLabel) target;
                // The flag is set even when no selection dialog exists, in which case nothing else
                // happens; otherwise inset handling is set up and the adapter attached before the
                // dialog is shown.
                spinnerWithLabel.notifyOnSelect = true;
                FullscreenDialog fullscreenDialog = spinnerWithLabel.selectionDialog;
                if (fullscreenDialog != null) {
                    fullscreenDialog.setupInsetHandling();
                    spinnerWithLabel.selectionDialog.setAdapter(spinnerWithLabel.adapter);
                    spinnerWithLabel.selectionDialog.show();
                    return;
                }
                return;
            case 15:
                AttachmentsSymbolView symbolView = (AttachmentsSymbolView) target;
                Intent intent = new Intent(symbolView.getContext(), AttachmentsDialog.class);
                // Creation is allowed when the symbol is always visible and deletion when it is
                // enabled; the document type is passed by its attachment type name.
                intent.putExtra("ownerEntityTypeID", symbolView.ownerEntityType.id);
                intent.putExtra("ownerDocumentType", app.db.CommonUtils.attachmentTypeName(symbolView.documentType));
                intent.putExtra("ownerEntityID", symbolView.ownerEntityId);
                intent.putExtra("isCreateAllowed", symbolView.alwaysVisible);
                intent.putExtra("isDeleteAllowed", symbolView.enabled);
                view.getContext().startActivity(intent);
                return;
            case 16:
                ListViewWithoutScrolling listView = (ListViewWithoutScrolling) target;
                // Needs both a listener and an adapter; the clicked child's position among the
                // list's children is used as the adapter position, so the third child reports
                // index 2 with adapter.getItemId(2).
                if (listView.onItemClickListener != null && listView.adapter != null) {
                    int index = listView.indexOfChild(view);
                    if (index >= 0) {
                        listView.onItemClickListener.onItemId(index, listView.adapter.getItemId(index));
                    } else {
                        AppLogger.error("ListViewWithoutSlider.onClick: clicked item is not a child view!");
                    }
                }
                return;
            case 17:
                ((SwitchWithLabel) target).switchView.toggle();
                return;
            case 18:
                ToastMsgActivity.closeFromView((ToastMsgActivity) target, view);
                return;
            case 19:
                ToggleButtonWithScaledImage toggleButton = (ToggleButtonWithScaledImage) target;
                // The state is flipped first, so the click listener runs after the change and the
                // checked-change listener receives the new value.
                toggleButton.setChecked(!toggleButton.checked);
                if (toggleButton.clickListener != null) {
                    toggleButton.clickListener.onClick(view);
                }
                if (toggleButton.checkedChangeListener != null) {
                    toggleButton.checkedChangeListener.onToggled(toggleButton.checked);
                    return;
                }
                return;
            case 20:
                // Shows the help text stored on the image view, in that view's context.
                CashboxUtils.showHelpText(((ImageViewWithLabel) target).getContext(), ((ImageViewWithLabel) target).helpText);
                return;
            case 21:
                ((DateIntervalDialog) target).dismiss();
                return;
            case 22:
                ((CommandSelectionDialog) target).dismiss();
                return;
            case 23:
                ((PrinterSelectionActivity) target).finish();
                return;
            case 24:
                CustomerDisplayFragment fragment = (CustomerDisplayFragment) target;
                // The fragment's settings are saved before the shared customer display manager
                // writes its test message.
                fragment.saveSettings();
                CustomerDisplayManagerHolder.manager.writeTestMessage();
                return;
            case 25:
                DigitalReceiptFragment digitalReceiptFragment = (DigitalReceiptFragment) target;
                digitalReceiptFragment.saveSettings();
                // The driver key is looked up after the settings are saved, then passed with the
                // clicked view and code 17 to the callback of the receipt service self test.
                String driverId = DigitalReceiptDriverManager.getConfiguredDriverType().key;
                DigitalReceiptService.instance.performSelfTest(new MultiPurposeCallback(driverId, view, 17));
                return;
            case 26:
                ((MultiModeDialog) target).cancel();
                return;
            case 27:
                ProductGroupsActivity.handleViewClick((ProductGroupsActivity) target, view);
                return;
            case 28:
                ((ScannerDialog) target).dismiss();
                return;
            // Hands the clicked view to the adapter's delete handler.
            default:
                ((PriceBulkAdapter) target).onDeleteBtnClick(view);
        }
    }
}
