/*
 * Routes the dismissal of many unrelated dialogs through a single listener class, with an integer
 * kind choosing what happens when a dialog closes. Each instance is built with the object to act
 * on, a payload (usually the dialog that closed or data for the action) and the kind. onDismiss
 * switches on the kind, casts both objects to the types that branch expects and, in most branches,
 * acts only when the dialog's result equals 3. Some branches change static state such as settings,
 * the accounting rule list or the sync service, so their effects reach beyond the screen that
 * opened the dialog. The caller must pair kind, target and payload correctly, because a mismatch
 * only shows up as a ClassCastException when the dialog is dismissed.
 */
package app.pelsavio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.ListAdapter;

import accounting.AccountType;
import accounting.AccountingRule;
import app.accounting.rules.AccountingRuleEditDialog;
import app.accounting.rules.AccountingRulesFragment;
import actions.ActionCommandHandler;
import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.ConfigurableDialog;
import app.cashbox.dialog.ReceiptCommand;
import app.handlers.ItemComparator;
import app.core.TypedHolder;
import app.customer.Customer;
import app.database.DBManager;
import app.model.tse.AlertDialog;
import app.dialogs2.ExImportTask;
import app.log.AppLogger;
import app.externalorder.LoginResultHandler;
import app.files2.CodeMessage;
import app.moneycount.MoneyCountActivity;
import ui.peripherals.PreConfiguredTareAdapter;
import ui.peripherals.ScalePeripheralFragment;
import app.receipt.position.ConfirmationListener;
import app.receipt.position.ReceiptPositionProcedures;
import app.product.Product;
import app.products.view.NewItemSpinnerAdapter;
import app.products.view.ProductDetailFragment;
import app.products.view.ProductListAdapter;
import app.products.view.ProductVariantAdapter;
import app.receipt.Receipt;
import app.cashbox.data.Cashbox;
import app.cashbox.data.ProtocolEntry;
import app.notification.DirectorySelectionDialog;
import app.notification.MultiModeDialog;
import app.notification.SelectionDialog;
import app.services.account.AccountCreateResultConsumer;
import app.services.account.ServicesInfoFragment;
import app.services.account.ServicesSyncFragment;
import app.settings3.EntityType;
import app.settings3.PaymentBookingTemplate;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import app.softwareupdate.SoftwareUpdateDialog;
import app.async.ItemStatus;
import app.sync.ServiceSyncManager;
import app.sync.SyncTracker;
import app.group.TimeRecordTask;
import app.ui.helpers.AppUtils;
import app.helper.CashboxUtils;

import com.brideto.cashbox.view.accounting.AccountingEditActivity;
import com.brideto.cashbox.view.pelsavio.PelsaVioEditorActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.camera.CameraPermissionHelper;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.services.ServiceAccountCreateOrLoginActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no state beyond the three final fields, so one instance serves exactly one dialog and one
 * action.
 */
public final class DismissHandler implements DialogInterface.OnDismissListener {

   /**
    * Selects the switch branch in onDismiss; any value outside 0 to 28 falls through to the
    * default cashbox-rename branch.
    */
   public final int kind;
   /**
    * The object the chosen branch acts on, such as an activity, fragment, view, adapter or
    * listener; its expected type depends entirely on kind.
    */
   public final Object target;
   /**
    * Extra data for the branch, usually the dialog that was dismissed; kind 16 reverses the roles,
    * with the dialog as target and the listener as payload.
    */
   public final Object payload;

   /**
    * The arguments come in the order target, payload, kind, which differs from the field order, so
    * callers must not pass kind first.
    */
   public DismissHandler(Object target, Object payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void onDismiss(final DialogInterface dialog) {
      // DELETED serves as the marker status: branches compare against it so already-deleted
      // records are not logged or saved again.
      final ItemStatus defaultStatus = ItemStatus.DELETED;

      switch (kind) {
         case 0:
            // Closes the editor only for result 3; any other result leaves the activity open.
            PelsaVioEditorActivity editorActivity = (PelsaVioEditorActivity) target;
            AlertDialog dia = (AlertDialog) payload;
            if (dia.result == 3) {
               editorActivity.finish();
            }
            break;

         case 1:
            CustomersActivity customersActivity = (CustomersActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 4) {
               // The status check keeps a customer that is already DELETED from getting a second
               // deletion protocol entry and another save.
               if (customersActivity.customer.status != defaultStatus) {
                  ProtocolEntry.logDeleted(customersActivity.customer.id, customersActivity.customer.name, EntityType.CUSTOMER);
                  customersActivity.customer.status = defaultStatus;
                  // The deleted customer also loses its default flag before saving, so a deleted
                  // record is never left marked as default.
                  customersActivity.customer.defaultCustomer = false;
                  customersActivity.customer.save();
               }
               // The current customer is replaced by the record that getById returns for -1 once
               // the deletion is confirmed, even when the customer had already been deleted.
               customersActivity.customer = Customer.getById(-1L);
            }
            // Runs for every result, so the views are refreshed even when the dialog closes
            // without deleting.
            customersActivity.updateViews();
            break;

         case 2:
            TasksActivity tasksActivity = (TasksActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               // Marks the task with the DELETED status through setStatus and creates no protocol
               // entry, unlike the customer and product branches.
               tasksActivity.currentTask.setStatus(defaultStatus);
               AppUtils.showToastWithDuration(tasksActivity, R.string.txt_dataDeleteSuccess, 900);
               // The list and views are refreshed only after the current task has been replaced,
               // so they reflect the record returned for -1.
               tasksActivity.currentTask = TimeRecordTask.findById(-1L);
               tasksActivity.refreshList();
               tasksActivity.updateViews();
            }
            break;

         case 3:
            TimeRecordOverviewActivity overviewActivity = (TimeRecordOverviewActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               // Result 3 opens the system date settings screen; every other result refreshes the
               // clock and checks the error state again.
               overviewActivity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
            } else {
               overviewActivity.updateClock();
               overviewActivity.checkErrorState();
            }
            break;

         case 4:
            final ExImportActivity exImportActivity = (ExImportActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               // Runs the import/export task on the shared thread pool, so it can run in parallel
               // with other AsyncTasks instead of waiting in the serial queue.
               new ExImportTask(exImportActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            break;

         case 5:
            final UsersActivity usersActivity = (UsersActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               final Intent intent = new Intent();
               // Sends the current user's id back to the calling activity under the "userID" extra
               // with RESULT_OK, then closes the screen.
               intent.putExtra("userID", usersActivity.currentUser.id);
               usersActivity.setResult(Activity.RESULT_OK, intent);
               usersActivity.finish();
            }
            break;

         case 6:
            final DirectorySelectionView directoryView = (DirectorySelectionView) target;
            final DirectorySelectionDialog selectionDialog = (DirectorySelectionDialog) payload;
            // Sets the changed flag whatever the dialog result, since this branch never checks
            // one.
            directoryView.changed = true;
            final File currentDirectory = selectionDialog.currentDirectory;
            // A null directory clears the text instead of showing a path.
            directoryView.setText(currentDirectory != null
                                  ? currentDirectory.getAbsolutePath() : "");
            if (directoryView.selectionChangedListener != null) {
               // The listener is called with null rather than a list; a listener for this view
               // must accept that.
               directoryView.selectionChangedListener.onItemsChanged(null);
            }
            break;

         case 7:
            final SelectionButtonWithLabel selectionButton = (SelectionButtonWithLabel) target;
            SelectionDialog dialog3 = (SelectionDialog) payload;
            switch (dialog3.resultCode) {
               case 2:
                  // single item chosen
                  final Object selectedObject2 = dialog3.getSelectedItem();
                  // The selection is rebuilt from scratch, so choosing a single item replaces any
                  // earlier multi-selection.
                  selectionButton.refreshNeeded = true;
                  selectionButton.selectedEntities = new ArrayList<>();
                  // A null selection leaves the list empty but still updates the label and
                  // notifies the listener.
                  if (selectedObject2 != null) {
                     selectionButton.selectedEntities.add((SelectableItem) selectedObject2);
                  }
                  selectionButton.updateLabelText();
                  if (selectionButton.selectionChangedListener != null) {
                     selectionButton.selectionChangedListener.onItemsChanged(selectionButton.selectedEntities);
                  }
                  break;

               case 1:
                  // several items chosen
                  if (selectionButton.multiselect) {
                     // The multi-item result is applied only when the button is in multiselect
                     // mode; otherwise the branch only clears refreshNeeded.
                     selectionButton.refreshNeeded = true;
                     selectionButton.selectedEntities = new ArrayList<>();
                     final List<?> selectedObjects = dialog3.getSelectedItems();
                     for (final Object selectedObject : selectedObjects) {
                        // Null entries from the dialog are skipped so the list holds only real
                        // items.
                        if (selectedObject == null) {
                           continue;
                        }
                        selectionButton.selectedEntities.add((SelectableItem) selectedObject);

                     }
                     // Sorting fixes the order of the selection, so the label and the listener see
                     // the same sequence whatever the order of picking.
                     Collections.sort(selectionButton.selectedEntities, new ItemComparator(1));
                     selectionButton.updateLabelText();
                     if (selectionButton.selectionChangedListener != null) {
                        // With no default entity, an empty selection is widened to a copy of every
                        // entity, while the listener receives an empty list.
                        if (selectionButton.defaultEntity == null && selectionButton.selectedEntities.isEmpty()) {
                           // Alle Entities sind ausgewählt
                           selectionButton.selectedEntities = new ArrayList<>(selectionButton.entityList);
                           selectionButton.selectionChangedListener.onItemsChanged(new ArrayList<SelectableItem>());
                        } else if (selectionButton.defaultEntity != null && selectionButton.selectedEntities.isEmpty()) {
                           // Auswahl bedeutet Default-Entity
                           selectionButton.selectedEntities.add(selectionButton.defaultEntity);
                           // With a default entity, an empty selection becomes a list holding only
                           // that entity, and the listener receives that list.
                           selectionButton.selectionChangedListener.onItemsChanged(selectionButton.selectedEntities);
                        } else if (selectionButton.selectedEntities.size() == selectionButton.entityList.size()) {
                           // Alle Entities sind ausgewählt
                           selectionButton.selectionChangedListener.onItemsChanged(new ArrayList<SelectableItem>());
                        } else {
                           selectionButton.selectionChangedListener.onItemsChanged(selectionButton.selectedEntities);
                        }
                     } else {
                        // Without a listener only the no-default, empty-selection widening is
                        // applied; the other cases keep the sorted selection unchanged.
                        if (selectionButton.defaultEntity == null && selectionButton.selectedEntities.isEmpty()) {
                           // Alle Entities sind ausgewählt
                           selectionButton.selectedEntities = new ArrayList<>(selectionButton.entityList);
                        }
                     }
                  } else {
                     selectionButton.refreshNeeded = false;
                  }
                  break;

               case 3:
                  // additional button pressed
                  if (selectionButton.additionalButtonListener != null) {
                     // The listener gets the button itself, so it can tell which control raised
                     // the event.
                     selectionButton.additionalButtonListener.onButtonSelected(selectionButton);
                  }
                  break;

               case 4:
                  // list data reloaded
                  selectionButton.refreshNeeded = true;
                  // After a reload the selection is reset to hold only the default entity,
                  // whatever was selected before.
                  selectionButton.selectedEntities = new ArrayList<>();
                  selectionButton.selectedEntities.add(selectionButton.defaultEntity);
                  selectionButton.updateLabelText();
                  if (selectionButton.selectionChangedListener != null) {
                     selectionButton.selectionChangedListener.onItemsChanged(selectionButton.selectedEntities);
                  }
                  break;

               default:
                  break;
            }
            break;
         case 8:
            CameraPermissionHelper permissionHelper = (CameraPermissionHelper) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               // Result 3 starts the system permission request for the camera; any other result
               // reports the permission as not granted through the callback.
               permissionHelper.requestCameraPermissionLauncher.launch("android.permission.CAMERA");
            } else {
               permissionHelper.permissionResultCallback.accept(false);
            }
            break;

         case 9:
            final ImageViewWithLabel imageView = (ImageViewWithLabel) target;
            final AlertDialog dialog2 = (AlertDialog) payload;
            if (dialog2.result == 3) {
               // Result 3 clears the image path, marks it as changed and notifies the listener, so
               // callers can tell a cleared image from one that was never set.
               imageView.setImagePath("", 0, 0, false);
               imageView.pathChanged = true;
               if (imageView.imageChangedListener != null) {
                  imageView.imageChangedListener.onImageChanged();
               }
            }
            break;

         case 10:
            ((ReceiptCommand) target).checkVouchersPrinted((Receipt) payload);
            break;

         case 11:
            ((ActionCommandHandler) target).handleActionCommand((ActionCommand) payload);
            break;

         case 12:
            ((TypedHolder) target).performCloseAfterPayment((ActionCommand) payload);
            break;

         case 13:
            final PosDetailPaymentInOutActivity paymentActivity = (PosDetailPaymentInOutActivity) target;
            dialog3 = (SelectionDialog) payload;
            // Only resultCode 2 copies the chosen template into the screen; other codes leave the
            // fields unchanged.
            if (dialog3.resultCode == 2) {
               final Object selectedObject = dialog3.getSelectedItem();
               final PaymentBookingTemplate settingVO2 = (PaymentBookingTemplate) selectedObject;
               // Copies the template's name, amount and percent into the booking text, price
               // picker and tax picker.
               paymentActivity.bookingText.setText(settingVO2.name);
               paymentActivity.pricePicker.setValue(settingVO2.amount, true, false);
               paymentActivity.taxPicker.setValue(settingVO2.percent, true, false);
            }
            break;

         case 14:
            ReceiptsSelectionActivity receiptsActivity = (ReceiptsSelectionActivity) target;
            final SelectionDialog filterDialog = (SelectionDialog) payload;
            final SettingKey myReceiptsOnlySetting = SettingKey.SHOW_MY_RECEIPTS_ONLY;
            // Each setting is enabled when its label string is among the selected items, so the
            // dialog's items must be those exact label texts.
            final boolean myReceiptsOnly = filterDialog.getSelectedItems().contains(receiptsActivity.getString(myReceiptsOnlySetting.labelResId));
            // Both settings are stored for the current user's id, so the filter is kept per user.
            myReceiptsOnlySetting.setEnabledFor(receiptsActivity.currentUser.id, myReceiptsOnly);
            final SettingKey filterOptionSetting = SettingKey.RECEIPTS_FILTER_OPTION;
            final boolean filterOptionSelected = filterDialog.getSelectedItems().contains(receiptsActivity.getString(filterOptionSetting.labelResId));
            filterOptionSetting.setEnabledFor(receiptsActivity.currentUser.id, filterOptionSelected);
            // Reloads the receipt list after both settings have been written, so it uses the new
            // filter.
            receiptsActivity.updateReceiptList(true);
            break;

         case 15:
            final ConfirmationListener reasonListener = (ConfirmationListener) target;
            final AlertDialog dialog4 = (AlertDialog) payload;
            // This branch always passes an empty reason text; only the continue flag depends on
            // the dialog.
            final String reasonInformation = "";
            // True only for result 3, so any other way of closing the dialog is treated as
            // declined.
            final boolean reasonContinue = dialog4.result == 3;
            reasonListener.onUserConfirmation(reasonInformation, reasonContinue);
            break;

         case 16:
            final SelectionDialog reasonDialog = (SelectionDialog) target;
            final ConfirmationListener confirmationListener = (ConfirmationListener) payload;
            // resultCode 2 with a String selection confirms with that text; every other result
            // reports an empty reason and declines.
            if (reasonDialog.resultCode == 2) {
               Object obj = reasonDialog.getSelectedItem();
               if (obj instanceof String) {
                  confirmationListener.onUserConfirmation((String) obj, true);
               } else {
                  // A selection that is not a String is logged and treated as declined, so the
                  // listener is always called exactly once.
                  AppLogger.wtf("Procedure_SelectCancelReason.showCancelReasonSelection: reasonText is null or not a string.");
                  confirmationListener.onUserConfirmation("", false);
               }
            } else {
               confirmationListener.onUserConfirmation("", false);
            }
            break;

         case 17:
            MoneyCountActivity moneyCount = (MoneyCountActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               // Sets the activity's result to 1 and dismisses it only for result 3; otherwise the
               // activity stays open.
               moneyCount.result = 1;
               moneyCount.dismiss();
            }
            break;

         case 18:
            ScalePeripheralFragment scaleFragment = (ScalePeripheralFragment) target;
            MultiModeDialog dialog0 = (MultiModeDialog) payload;
            // The new tare entry is taken from the dialog's payload and may be null.
            final CodeMessage tareEntry = (CodeMessage) dialog0.payload;
            final ListAdapter la = scaleFragment.preConfiguredTareList.getAdapter();
            // The entry is added only when it exists and the list's adapter is a
            // PreConfiguredTareAdapter, so a list shown through another adapter is left untouched.
            if (tareEntry != null && la instanceof PreConfiguredTareAdapter) {
               final PreConfiguredTareAdapter scanResultListAdapter = (PreConfiguredTareAdapter) la;
               scanResultListAdapter.entries.add(tareEntry);
               // Tells the list to redraw so the added entry appears.
               scanResultListAdapter.notifyDataSetChanged();
            }
            break;

         case 19:
            final ProductDetailFragment productFragment = (ProductDetailFragment) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               // Stores the entered text as the product's quantity unit only for result 3.
               productFragment.product.setQuantityUnit(dia.getInputText());
            }
            // The unit spinner is rebuilt for every result, with the current list of unit names,
            // so it stays in sync whether or not a unit was added.
            productFragment.quantityUnitSpinner.setAdapter(new NewItemSpinnerAdapter(productFragment.H(), Product.getUnitNames()));
            // Updates which fields are shown to match the possibly changed unit.
            productFragment.updateFieldVisibility();
            break;

         case 20:
            final ProductDetailFragment tareFragment = (ProductDetailFragment) target;
            final MultiModeDialog dialog1 = (MultiModeDialog) payload;
            final CodeMessage tareEntry2 = (CodeMessage) dialog1.payload;
            final ListAdapter la2 = tareFragment.preConfiguredTareList.getAdapter();
            // Same rule as the scale branch: a non-null tare entry is added only when the adapter
            // is a PreConfiguredTareAdapter.
            if (tareEntry2 != null && la2 instanceof PreConfiguredTareAdapter) {
               final PreConfiguredTareAdapter scanResultListAdapter2 = (PreConfiguredTareAdapter) la2;
               scanResultListAdapter2.entries.add(tareEntry2);
               scanResultListAdapter2.notifyDataSetChanged();
            }
            break;

         case 21:
            final ProductVariantAdapter variantAdapter = (ProductVariantAdapter) target;
            final ConfigurableDialog editDialog = (ConfigurableDialog) payload;
            // Replaces the adapter's variants with the dialog's secondary object through an
            // unchecked cast, so that object must be a List of variants.
            variantAdapter.variants = (List) editDialog.secondary;
            variantAdapter.notifyDataSetChanged();
            break;

         case 22:
            final ProductsActivity productsActivity = (ProductsActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               final ProductListAdapter adapter = (ProductListAdapter) productsActivity.productListView.getAdapter();
               final int itemPos = adapter.positionOf(productsActivity.selectedProduct.id);
               // Nachfolgendes / nächstes Item merken (falls vorhanden)
               final long nextId = itemPos < productsActivity.productListView.getCount() - 1 ? productsActivity.productListView.getItemIdAtPosition(itemPos + 1) : -1L;
               final Product product = productsActivity.selectedProduct;
               // As with customers, the status check keeps an already-deleted product from being
               // logged again.
               if (product.status != defaultStatus) {
                  ProtocolEntry.logDeleted(product.id, product.textShort, EntityType.PRODUCT);
                  product.status = defaultStatus;
                  // toggleState is called only when the status changes, after the product has been
                  // marked DELETED.
                  product.toggleState();
               }
               AppUtils.showToastWithDuration(productsActivity, R.string.txt_dataDeleteSuccess, 900);
               // Selects the item found before the deletion, or -1 when none follows.
               productsActivity.selectProduct(nextId);
            }
            break;

         case 23:
            // Hands the dialog and the string payload to the static permission handler, whatever
            // the result.
            SoftwareUpdateDialog.handleInstallPermission((SoftwareUpdateDialog) target, (String) payload);
            break;

         case 24:
            AccountingEditActivity accountingActivity = (AccountingEditActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               // Result 3 resets the account number of every account type to -1.
               for (AccountType accountType : AccountType.values()) {
                  accountType.accountNumber = -1;
               }
               // The rules are loaded first if needed, so a later load cannot bring back rules
               // that are being cleared now.
               if (!AccountingRule.loaded) {
                  AccountingRule.loadRules();
               }

               // Iterating over a copy lets each rule be removed from the shared list without
               // changing the collection the loop is walking.
               for (AccountingRule r : new ArrayList<>(AccountingRule.rules)) {
                  AccountingRule.rules.remove(r);
               }
               // Clears the database caches so no cached data from before the reset is used.
               DBManager.cleanupCaches();
               final AccountingRulesFragment rulesFragment = accountingActivity.fragment;
               // The fragment may be null, so the rule views are refreshed only when it exists.
               if (rulesFragment != null) {
                  rulesFragment.updateViews();
               }
            }
            break;

         case 25:
            AccountingRuleEditDialog ruleDialog = (AccountingRuleEditDialog) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               AccountingRule rule = ruleDialog.rule;
               // Removes the edited rule from the shared list and closes the edit dialog, but only
               // for result 3.
               AccountingRule.rules.remove(rule);
               ruleDialog.dismiss();
            }
            break;

         case 26:
            ServiceAccountCreateOrLoginActivity loginActivity = (ServiceAccountCreateOrLoginActivity) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               final String accountName = loginActivity.accountNameEditText.getText().toString();
               final String password = loginActivity.accountPasswordEditText.getText().toString();
               final AccountCreateResultConsumer _resultConsumer = new AccountCreateResultConsumer(loginActivity, 1);
               // The name is trimmed and lowercased before hashing and login; for example, "
               // Shop@X " becomes "shop@x".
               final String processedUsername = accountName.trim().toLowerCase();
               // The hash is built from the processed name and the trimmed password, so spaces
               // around the password do not change the login.
               final String hashedPassword = CashboxUtils.hashPassword(processedUsername, password.trim());
               // The handler receives both the processed and the raw account name, along with the
               // hash and the result consumer created above.
               ReceiptPositionProcedures.loginDevice(loginActivity, processedUsername, hashedPassword, new LoginResultHandler(processedUsername, hashedPassword, accountName, loginActivity, _resultConsumer));
            } else {
               // Any result other than 3 shows the login-failure toast.
               AppUtils.showToastWithDuration(loginActivity, R.string.lbl_login_failure, 2500);
            }
            break;

         case 27:
            ServicesInfoFragment servicesInfoFragment = (ServicesInfoFragment) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               final SettingKey serviceServerBaseUrlSetting = SettingKey.SERVICE_SERVER_BASEURL;
               // Stores the entered base URL, then clears the caches so nothing cached from the
               // old URL is used.
               serviceServerBaseUrlSetting.setValue(dia.getInputText(), true);
               DBManager.cleanupCaches();
               // Builds the label by replacing "$1" with the value read back from the setting, so
               // the text shows what was stored.
               final String serviceUrlText = servicesInfoFragment.j(R.string.lbl_serviceServerUrl)
                          .replace("$1", serviceServerBaseUrlSetting.getValue());
               servicesInfoFragment.serverUrlText.setText(serviceUrlText);
            }
            break;

         case 28:
            ServicesSyncFragment servicesSyncFragment = (ServicesSyncFragment) target;
            dia = (AlertDialog) payload;
            if (dia.result == 3) {
               // Applies the settings before resyncing, so the sync runs with the new values.
               servicesSyncFragment.applySettings();
               // A fresh SyncTracker is attached only when the sync service exists; the full
               // resync and the immediate trigger run either way.
               if (ServiceSyncManager.service != null) {
                  ServiceSyncManager.service.syncTrigger = new SyncTracker();
               }
               ServiceSyncManager.resyncEverything(true);
               ServiceSyncManager.triggerSyncNow();
               // Refreshes the controls after the sync has been started so they show the new
               // state.
               servicesSyncFragment.refreshControls();
            }
            break;

         default:
            // Kasse umbenennen
            final ConfigurableDialog configurableDialog = (ConfigurableDialog) target;
            // Every kind not handled above reaches this branch, so any unexpected kind is cast as
            // a cashbox rename and fails there if the objects do not match.
            AlertDialog ad = (AlertDialog) payload;
            if (ad.result == 3) {
               // The new name is trimmed before comparing; for example, "Main " against the stored
               // "Main" counts as unchanged, so nothing is saved.
               final String newName = ad.getInputText().trim();
               final SettingKey cashboxNameSetting = SettingKey.CASHBOX_NAME;
               final String oldName = cashboxNameSetting.getValue();
               if(!oldName.equals(newName)) {
                  // The setting is saved before the cashbox is renamed from the old name to the
                  // new one and the dialog reloads its info.
                  cashboxNameSetting.setValue(newName, true);
                  Cashbox.renameCashbox(oldName, newName);
                  configurableDialog.loadCashboxInfo();
               }
            }
            break;
      }
   }
}
