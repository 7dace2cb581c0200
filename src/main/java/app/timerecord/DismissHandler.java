/*
 * Reacts to the closing of many different dialogs. The kind number given at construction picks the
 * reaction, and the dialog and its related objects are read from three untyped slots. Each case
 * casts the slots to the types its creator passed, reads the dialog's result code, and on a
 * matching code changes data and refreshes the screen that showed the dialog. Kind 0 is created by
 * ItemClickHandler for time record edits, and kinds 1 and 12 by ViewClickHandler for delete
 * confirmations. Any kind outside 0 to 12 sends a report to a file, share target, email or
 * printer.
 */
package app.timerecord;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.accounting.rules.AccountingRuleListAdapter;
import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import app.async.BaseAsyncTask;
import app.async.ItemStatus;
import callbacks.RequestCallback;
import app.product.LineItem;
import app.product.PriceLevel;
import app.product.Product;
import com.brideto.cashbox.model.devices.printer.DeviceResultConsumer;
import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.commonslib.view.date.DatePicker;
import com.pepperm.cashbox.demo.R;
import app.cashbox.dialog.CommandCallback;
import app.cashbox.dialog.ReceiptCommand;
import app.cashbox.dialog.ReceiptMergeTask;
import app.database.DBManager;
import app.notification.AnimationUpdateHandler;
import app.notification.EntitySelectionAdapter;
import app.notification.ItemRemoveListener;
import app.notification.ReportSendDialog;
import app.notification.ResultDismissCallback;
import app.notification.SelectionDialog;
import app.group.TimeRecord;
import app.ui.helpers.AppUtils;
import app.helper.DbUtility;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.daldafen.ReceiptOutputTask;
import app.pos.proxy.LegacyClipData;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings4.BasicPrintingSettingsFragment;
import app.settings4.PaymentMethodAdapter;
import app.settings4.TipConfigAdapter;
import app.view.PrintFormEditDialog;
import app.products.view.PriceBulkAdapter;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import accounting.AccountingRule;
import app.cashbox.ui.AppStartResultListener;
import app.cashbox.ui.PosReceiptItem;
import app.services.account.ServiceAccountFragment;
import app.settings3.EntityType;
import app.settings3.PaymentMethod;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import textutil.TextHelper;

import java.util.ArrayList;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    /**
     * Selects the branch in onDismiss. The three slots below must hold exactly the types that
     * branch casts them to, or the cast throws ClassCastException when the dialog closes.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DismissHandler(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int kind = this.kind;
        // Stays null on the print path of the default branch, so the output task then gets a
        // printer but no form settings.
        PdfPrinterConfig printerConfig = null;
        switch (kind) {
            case 0:
                ItemClickHandler itemClickHandler = (ItemClickHandler) this.first;
                TimeRecordEditDialog timeRecordEditDialog = (TimeRecordEditDialog) this.second;
                TimeRecord timeRecord = (TimeRecord) this.third;
                TimeRecordOverviewActivity timeRecordOverviewActivity = itemClickHandler.timeRecordOverviewActivity;
                // Result 1 saves the date picked in the dialog and result 3 deletes the record.
                // Any other result leaves the record unchanged and the overview is not refreshed.
                int resultCode = timeRecordEditDialog.result;
                DatePicker datePicker = timeRecordEditDialog.datePicker;
                if (resultCode == 1) {
                    if (datePicker.getDate().g(timeRecord.timeZoneTime)) {
                        return;
                    }
                    time.DateTime date = datePicker.getDate();
                    // The record takes a value derived from the picked date, and then the overview
                    // is refreshed so the new time shows in its list.
                    timeRecord.setTimeZoneTime(date.A(date.i.secondOfMinute().B(0, date.e)));
                    ac.DateTimeFormatter dateFormatter = TimeRecordOverviewActivity.DATE_FORMATTER;
                    timeRecordOverviewActivity.refreshView();
                    return;
                }
                if (resultCode == 3) {
                    // The record is cancelled before the toast, which joins the task name and the
                    // success text on two lines and passes 900 as its duration argument.
                    timeRecord.cancel();
                    ac.DateTimeFormatter dateFormatter2 = TimeRecordOverviewActivity.DATE_FORMATTER;
                    AppUtils.showToastNoIcon(timeRecordOverviewActivity, timeRecord.task.name + "\n" + timeRecordOverviewActivity.getString(R.string.txt_dataDeleteSuccess), 900);
                    timeRecordOverviewActivity.refreshView();
                    return;
                }
                return;
            case 1:
                ViewClickHandler viewClickHandler = (ViewClickHandler) this.first;
                AlertDialog alertDialog = (AlertDialog) this.second;
                View view = (View) this.third;
                // Only result 3 removes the row, and only when the clicked view's tag is a
                // SelectableItem. Any other tag or result leaves the list as it was.
                if (alertDialog.result == 3) {
                    Object tag = view.getTag();
                    if (tag instanceof SelectableItem) {
                        EntitySelectionAdapter entitySelectionAdapter = (EntitySelectionAdapter) viewClickHandler.target;
                        // The row's parent view is animated rather than the clicked view, so the
                        // whole row shrinks from its current height to 0 over one second. The
                        // listener added next receives the adapter and the item.
                        View parentView = (View) view.getParent();
                        SelectableItem selectableItem = (SelectableItem) tag;
                        // collapse the row before the item is removed
                        ValueAnimator ofInt = ValueAnimator.ofInt(parentView.getHeight(), 0);
                        ofInt.addUpdateListener(new AnimationUpdateHandler(2, parentView));
                        ofInt.addListener(new ItemRemoveListener(entitySelectionAdapter, selectableItem));
                        ofInt.setDuration(1000L);
                        ofInt.start();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                AlertDialog permissionDialog = (AlertDialog) this.first;
                Activity activity = (ApplicationStartActivity) this.second;
                AppStartResultListener appStartResultListener = (AppStartResultListener) this.third;
                // Result 3 asks Android for the notification permission with request code 13321
                // and reports true at once, before the user answers the system prompt. Any other
                // result reports false.
                if (permissionDialog.result == 3) {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 13321);
                    appStartResultListener.accept(Boolean.TRUE);
                    return;
                }
                appStartResultListener.accept(Boolean.FALSE);
                return;
            case 3:
                ReceiptCommand receiptCommand = (ReceiptCommand) this.first;
                AlertDialog simpleAlertDialog = (SimpleAlertDialog) this.second;
                BaseAsyncTask receiptMergeTask = (ReceiptMergeTask) this.third;
                // Only result 4 cancels the running merge task and finishes the command. Other
                // results leave both untouched.
                if (simpleAlertDialog.result == 4) {
                    receiptMergeTask.cancel();
                    receiptCommand.finish();
                    return;
                }
                return;
            case 4:
                ReceiptCommand receiptCommand2 = (ReceiptCommand) this.first;
                Receipt receipt = (Receipt) this.second;
                int choice = ((AlertDialog) this.third).result;
                // Result 3 runs a second command of kind 20 on the same receipt and then opens
                // cash payment. Result 4 only opens cash payment, and any other result finishes
                // the original command.
                if (choice == 3) {
                    ReceiptCommand receiptCommand3 = new ReceiptCommand(20);
                    receiptCommand3.init(receiptCommand2.context, null);
                    // Copying every callback lets the new command report to the same listeners as
                    // the original.
                    for (CommandCallback argument : receiptCommand2.callbacks) {
                        receiptCommand3.addCallback(argument);
                    }
                    receiptCommand3.setReceipt(receipt);
                    receiptCommand3.execute();
                    receiptCommand2.openCashPayment(receipt);
                    return;
                }
                if (choice != 4) {
                    receiptCommand2.finish();
                    return;
                } else {
                    receiptCommand2.openCashPayment(receipt);
                    return;
                }
            case 5:
                LegacyClipData legacyClipData = (LegacyClipData) this.first;
                Receipt receipt2 = (Receipt) this.second;
                AlertDialog remarkDialog = (AlertDialog) this.third;
                // The dialog's input text becomes the receipt's remark only while isEditable(true)
                // holds. Caches are cleaned up and then the display held by the clip data is
                // refreshed.
                if (receipt2.isEditable(true)) {
                    receipt2.setRemark(remarkDialog.getInputText());
                    DBManager.cleanupCaches();
                    ((ReceiptDisplay) legacyClipData.receiptDisplay).refresh();
                    return;
                }
                return;
            case 6:
                PosDetailProductActivity posDetailProductActivity = (PosDetailProductActivity) this.first;
                SelectionDialog selectionDialog = (SelectionDialog) this.second;
                PosReceiptItem posDetailState = (PosReceiptItem) this.third;
                int resultNone = PosDetailProductActivity.RESULT_NONE;
                // Only result code 2 applies a choice. An inactive price level is refused with a
                // toast and leaves the position as it was.
                if (selectionDialog.resultCode == 2) {
                    PriceLevel priceLevel = (PriceLevel) selectionDialog.getSelectedItem();
                    ItemStatus itemStatus = priceLevel.status;
                    int level = priceLevel.level;
                    if (itemStatus == ItemStatus.INACTIVE) {
                        AppUtils.showToast(posDetailProductActivity, R.string.txt_priceLevel_inactive_unselectable);
                        return;
                    }
                    Product product = posDetailState.product;
                    ReceiptPosition position = posDetailState.position;
                    // The level is set only if the product has a price for it at the position's
                    // quantity. For a quantity of 3 and level 2, hasPriceFor(3, 2) must be true,
                    // otherwise a toast explains that no price is defined.
                    if (product.hasPriceFor(position.quantity, level)) {
                        ReceiptPositionProcedures.setPriceLevel(position, level);
                        posDetailProductActivity.refreshFieldViews(posDetailState);
                        return;
                    } else {
                        AppUtils.showToast(posDetailProductActivity, R.string.txt_priceLevel_no_price_defined);
                        return;
                    }
                }
                return;
            case 7:
                PriceBulkAdapter priceBulkAdapter = (PriceBulkAdapter) this.first;
                AlertDialog priceDeleteDialog = (AlertDialog) this.second;
                View priceView = (View) this.third;
                // Result 3 removes the LineItem tagged on the row. The adapter is notified even
                // when the tag is not a LineItem, in which case the entries stay as they were.
                if (priceDeleteDialog.result == 3) {
                    Object priceTag = priceView.getTag();
                    if (priceTag instanceof LineItem) {
                        priceBulkAdapter.priceBulkEntries.remove((LineItem) priceTag);
                    }
                    priceBulkAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 8:
                AccountingRuleListAdapter accountingRuleListAdapter = (AccountingRuleListAdapter) this.first;
                AlertDialog ruleDeleteDialog = (AlertDialog) this.second;
                AccountingRule accountingRule = (AccountingRule) this.third;
                // Result 3 removes the rule from the static rule list shared through
                // AccountingRule. The adapter's selection is cleared so the removed rule is not
                // left selected.
                if (ruleDeleteDialog.result == 3) {
                    AccountingRule.rules.remove(accountingRule);
                    accountingRuleListAdapter.selectedRule = null;
                    accountingRuleListAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 9:
                ServiceAccountFragment serviceAccountFragment = (ServiceAccountFragment) this.first;
                AlertDialog confirmDialog = (AlertDialog) this.second;
                View confirmView = (View) this.third;
                if (confirmDialog.result == 3) {
                    // The typed phrase is trimmed and upper-cased, then compared with the
                    // upper-cased resource phrase, so letter case and outer spaces in the input
                    // don't matter. The resource text itself is not trimmed. A mismatch shows a
                    // toast and sends nothing.
                    if (!confirmDialog.getInputText().toUpperCase().trim().equals(confirmView.getContext().getString(R.string.lbl_servicesAccountDeleteASCII).toUpperCase())) {
                        AppUtils.showToast(confirmView.getContext(), R.string.txt_wrongPhrase);
                        return;
                    }
                    // The progress dialog is shown before any request is built. The
                    // DeviceResultConsumer made from the fragment and this dialog later receives
                    // the server's answer through the request callback.
                    AlertDialog progressDialog = new AlertDialog(serviceAccountFragment.H());
                    progressDialog.setCancelable(true);
                    progressDialog.setMessage(serviceAccountFragment.j(R.string.lbl_servicesAccountDeleteProgress));
                    progressDialog.setIndeterminateVisible(true);
                    progressDialog.show();
                    Context fragmentContext = serviceAccountFragment.H();
                    DeviceResultConsumer resultConsumer = new DeviceResultConsumer(serviceAccountFragment, progressDialog, 1);
                    SettingKey accountName = SettingKey.SERVICE_ACCOUNT_NAME;
                    // A delete request is sent only when both the stored account name and password
                    // are non-empty.
                    if (!accountName.getString().isEmpty()) {
                        SettingKey accountPasswd = SettingKey.SERVICE_ACCOUNT_PASSWD;
                        if (!accountPasswd.getString().isEmpty()) {
                            EntityType entityType = EntityType.BASICSETTING;
                            StringBuilder protocolText = new StringBuilder();
                            // A protocol entry of type BASICSETTING records the deletion together
                            // with the account name before any network call. The sync manager is
                            // reset next.
                            TextHelper.appendString(DbUtility.context, R.string.lbl_servicesAccountDelete, protocolText, " (");
                            ProtocolEntry.log(-1L, "", protocolText.append(DbUtility.getResourceStringFor(DbUtility.context, R.string.lbl_servicesAccountTitle)).append(" '").append(accountName.getString()).append("') ...").toString(), entityType);
                            ServiceSyncManager.reset();
                            StringBuilder urlBuilder = new StringBuilder();
                            SettingKey serverBaseUrl = SettingKey.SERVICE_SERVER_BASEURL;
                            // Name and password are URL-encoded into the query.
                            // TextHelper.appendSetting then adds the APP_UUID setting and the
                            // delete action to produce the final URL.
                            StringBuilder requestUrl = urlBuilder.append(serverBaseUrl.getString()).append("/srvAccountReadWrite.php?accountName=").append(NetworkManager.urlEncode(accountName.getString())).append("&accountPasswd=").append(NetworkManager.urlEncode(accountPasswd.getString())).append("&appUUID=");
                            String url = TextHelper.appendSetting(SettingKey.APP_UUID, requestUrl, "&action=delete");
                            // The server base URL is registered with the network manager before
                            // the request runs.
                            NetworkManager.getInstance().registerHost(serverBaseUrl.getString(), null, false);
                            NetworkHttpRequest request = new NetworkHttpRequest();
                            request.setTimeout(SettingKey.SERVICE_TIMEOUT.getInt());
                            request.listener = new RequestCallback(fragmentContext, resultConsumer, 15);
                            request.setTimeout(30);
                            request.execute(url, null, null);
                        }
                    }
                    return;
                }
                return;
            case 10:
                BasicPrintingSettingsFragment basicPrintingSettingsFragment = (BasicPrintingSettingsFragment) this.first;
                PrintFormEditDialog printFormEditDialog = (PrintFormEditDialog) this.second;
                SettingKey settingKey = (SettingKey) this.third;
                int formResult = printFormEditDialog.resultCode;
                // Result 1 stores the edited text in the given setting, and result 2 stores the
                // "<default-template>" marker. Any other result writes nothing and leaves the
                // views as they are.
                if (formResult == 1) {
                    settingKey.setString(printFormEditDialog.editText.getText().toString(), true);
                    basicPrintingSettingsFragment.updateViews();
                    return;
                } else {
                    if (formResult == 2) {
                        settingKey.setString("<default-template>", true);
                        basicPrintingSettingsFragment.updateViews();
                        return;
                    }
                    return;
                }
            case 11:
                PaymentMethodAdapter paymentMethodAdapter = (PaymentMethodAdapter) this.first;
                AlertDialog paymentDeleteDialog = (AlertDialog) this.second;
                View paymentView = (View) this.third;
                // Result 3 marks the tagged payment method DELETED rather than removing it from a
                // list. It then runs PaymentMethod's pending work, clears the adapter's selection
                // and redraws the list.
                if (paymentDeleteDialog.result == 3) {
                    PaymentMethod paymentMethod = (PaymentMethod) paymentView.getTag();
                    paymentMethod.status = ItemStatus.DELETED;
                    PaymentMethod.runAllPending();
                    paymentMethodAdapter.selectedPaymentMethod = null;
                    paymentMethodAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 12:
                ViewClickHandler tipClickHandler = (ViewClickHandler) this.first;
                AlertDialog tipDeleteDialog = (AlertDialog) this.second;
                View tipView = (View) this.third;
                TipConfigAdapter tipConfigAdapter = (TipConfigAdapter) tipClickHandler.target;
                if (tipDeleteDialog.result == 3) {
                    // The tag holds the row's index. Because it is unboxed to int,
                    // ArrayList.remove(int) removes by position, so a tag of 2 removes the third
                    // entry.
                    int intValue = ((Integer) tipView.getTag()).intValue();
                    ArrayList items = tipConfigAdapter.items;
                    PaymentMethod tipSettings = tipConfigAdapter.settings;
                    items.remove(intValue);
                    // The shortened list is stored back as the fixed tips when amounts are in
                    // currency, otherwise as the percentage tips. After that the adapter and its
                    // refresher update.
                    if (tipConfigAdapter.amountInCurrency) {
                        tipSettings.fixTips = tipConfigAdapter.items;
                    } else {
                        tipSettings.percentageTips = tipConfigAdapter.items;
                    }
                    tipConfigAdapter.notifyDataSetChanged();
                    tipConfigAdapter.refresher.refresh();
                    return;
                }
                return;
            default:
                // Handles every kind not matched above. The slots hold a Context, a
                // ReportSendDialog and the report data to output.
                Context context = (Context) this.first;
                ReportSendDialog reportSendDialog = (ReportSendDialog) this.second;
                DaldaFen daldaFen = (DaldaFen) this.third;
                int selectedAction = reportSendDialog.state;
                int messageId;
                Printer2 printer;
                // State 1 outputs through the form settings with no printer, and state 2 prints
                // with the dialog's printer and null settings. Any other state returns without
                // output or a wait dialog.
                if (selectedAction == 1) {
                    printerConfig = reportSendDialog.printFormSettings;
                    // A type of "file" shows the save text and "share" the share text. Every other
                    // type shows the email-sending text.
                    messageId = printerConfig.type.equals("file") ? R.string.lbl_save : printerConfig.type.equals("share") ? R.string.lbl_share : R.string.lbl_sendingEmail;
                    printer = null;
                } else {
                    if (selectedAction != 2) {
                        return;
                    }
                    printer = reportSendDialog.receipt;
                    messageId = R.string.lbl_print;
                }
                // The wait dialog has no close button and is handed to the task's result callback.
                // It is shown before the task starts so it is visible while output runs.
                SimpleAlertDialog waitDialog = new SimpleAlertDialog(context);
                waitDialog.setCloseButtonVisible(false);
                waitDialog.setIndeterminateVisible(true);
                waitDialog.setTitle(R.string.lbl_wait);
                waitDialog.setMessageResource(messageId);
                BaseAsyncTask receiptOutputTask = new ReceiptOutputTask(context, daldaFen, printerConfig, printer);
                receiptOutputTask.setResultCallback(new ResultDismissCallback(context, waitDialog, 2));
                waitDialog.showDialog();
                receiptOutputTask.start();
                return;
        }
    }
}
