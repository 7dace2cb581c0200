/*
 * Routes callbacks from many unrelated listener interfaces to one target object, choosing the
 * handler by an integer kind fixed at construction. Each interface method casts target to the type
 * its kind implies, so kind and target must be created as a matching pair or the cast fails with a
 * ClassCastException. Methods without a switch ignore kind entirely. The handlers cover camera and
 * gallery image results that end at a PathConsumer, reflective object construction for Gson, list
 * and spinner selections, sync-state events, payment client lookup and notification removal. They
 * mostly read and write the target's fields, then call its refresh, complete or finish methods.
 */
package app.pelsavio;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import app.action.ReceiptOpenAction;
import app.async.BaseAsyncTask;
import app.camera.ImageResizeTask;
import app.camera.ResultDispatcher;
import app.cashbox.dialog.Command2;
import app.cashbox.dialog.ConfigurableDialog;
import app.cashbox.dialog.ReceiptCancelCommand;
import app.cashbox.data.Printer2;
import app.compat.DisplayProvider;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.db.CashboxDbHelper;
import app.dialogs2.EditDialog;
import app.dispatch.PaymentClient;
import app.dispatch.ActionResult;
import app.externalorder2.ExternalOrderEditDialog;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.imagepicker.PanelCallback;
import app.imagepicker.PathCallback;
import app.imagepicker.PathConsumer;
import app.log.AppLogger;
import app.log.IdCallback;
import app.log.Notification2;
import app.model.tse.AlertDialog;
import app.model.tse.ItemIdListener;
import app.model.tse.LinkCallback;
import app.model.tse.ValueChangeListener;
import app.network.ResponseListener;
import app.notification.DismissListener;
import app.notification.OnSpinnerItemListener;
import app.notification.ReportSendDialog;
import app.payment.ProcessCallback;
import app.colorpicker.ColorPickerCallback;
import app.pos.proxy.LegacyClipData;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;
import app.report.PdfTextWalker;
import app.selection.DiscountSelectionListener;
import app.activityresult.PermissionResult;
import ui.peripherals.ScannerSettingsFragment;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.sync.SyncListener;
import app.ui.helpers.AppUtils;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.brideto.cashbox.model.devices.printer.KitchenPrinterMonitor;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;
import com.brideto.cashbox.view.general.camera.CameraImageCaptureHelper;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.general.imagepicker.ImageSelectionGalleryPickHelper;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.main.ApplicationExitActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;
import com.brideto.devicedriverlib.printer.NetworkPrintWorker;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_ConfigDialog;
import com.pepperm.cashbox.demo.R;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.AttendedReadUIDStateMachine;

import java.lang.reflect.Constructor;

public final class CallbackDispatcher implements androidx.activity.result.ActivityResultCallback, SyncListener, ObjectConstructor, IdCallback, ResponseListener, AndroidMainLoopScheduler.Executable, OnSpinnerItemListener, ItemIdListener, PanelCallback, PathCallback, DiscountSelectionListener, ValueChangeListener, ProcessCallback, LinkCallback, ColorPickerCallback {
    /**
     * Picks the branch in methods that switch on it; a value not named in a method's cases falls
     * to that method's default branch, which casts target to yet another type.
     */
    public final int kind;
    /**
     * The object every handler acts on; its runtime type must match what the handler for kind
     * casts it to.
     */
    public final Object target;

    public CallbackDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public void onActivityResult(Object obj) {
        // Kind 14 handles a camera capture result and every other kind handles a gallery pick
        // whose result is a Uri; both paths hand their outcome to the helper's PathConsumer,
        // directly or through the resize task's callback, with null standing for no usable image.
        switch (this.kind) {
            case 14: {
                CameraImageCaptureHelper cameraImageCaptureHelper = (CameraImageCaptureHelper) this.target;
                PermissionResult permissionResult = (PermissionResult) obj;
                PathConsumer pathConsumer = cameraImageCaptureHelper.resultCallback;
                // -1 is Activity.RESULT_OK; a cancelled capture or a null context falls through to
                // the null delivery at the end of this case.
                if (permissionResult.resultCode == -1) {
                    Context context = cameraImageCaptureHelper.context;
                    if (context != null) {
                        Uri imageUri = cameraImageCaptureHelper.imageUri;
                        if (imageUri == null) {
                            pathConsumer.accept(null);
                            return;
                        }
                        try {
                            // Asks the content resolver only for the _data column, which holds the
                            // file-system path of the stored image.
                            String[] strArr = new String[]{"_data"};
                            String obj2;
                            // try-with-resources closes the cursor on every exit, including the
                            // early returns inside the block.
                            try (Cursor query = context.getContentResolver().query(imageUri, strArr, null, null, null)) {
                                if (query == null) {
                                    AppLogger.wtf("CameraImageCaptureHelper.handleImageCaptureResult: content provider for " + imageUri + " not available!");
                                    pathConsumer.accept(null);
                                    return;
                                }
                                // Only the first row is read; if the cursor is empty or the column
                                // is null, the calls that follow throw, and the outer catch
                                // reports it and delivers null.
                                query.moveToFirst();
                                obj2 = query.getString(query.getColumnIndex(strArr[0]));
                                // a path consisting only of whitespace counts as missing
                                int i1 = 0;
                                int length = obj2.length();
                                // Skips leading whitespace one code point at a time: for "  " the
                                // index reaches the length 2 and the path becomes null, while "
                                // /a.jpg" stops at index 1 and keeps the path.
                                while (i1 < length && Character.isWhitespace(obj2.codePointAt(i1))) {
                                    i1 += Character.charCount(obj2.codePointAt(i1));
                                }
                                if (i1 >= length) {
                                    obj2 = null;
                                }
                            }
                            if (obj2 == null) {
                                pathConsumer.accept(null);
                                return;
                            }
                            // The image is resized asynchronously to the helper's maximum width
                            // and height; the result reaches pathConsumer later through
                            // ResultDispatcher kind 0, not from this method.
                            BaseAsyncTask imageResizeTask = new ImageResizeTask(context, obj2, cameraImageCaptureHelper.maxWidth, cameraImageCaptureHelper.maxHeight);
                            imageResizeTask.addCallback(new ResultDispatcher(0, pathConsumer));
                            imageResizeTask.start();
                            return;
                        } catch (Exception e) {
                            AppLogger.wtfException("CameraImageCaptureHelper.captureImageInternal: Error getting image file details.", e);
                            AppUtils.showToastShort(context, context.getString(R.string.txt_internalError) + " " + e.getClass());
                            pathConsumer.accept(null);
                            return;
                        }
                    }
                }
                // Reached when resultCode is not RESULT_OK or the helper has no context.
                pathConsumer.accept(null);
                return;
            }
            default: {
                ImageSelectionGalleryPickHelper imageSelectionGalleryPickHelper = (ImageSelectionGalleryPickHelper) this.target;
                Uri uri = (Uri) obj;
                Context context = imageSelectionGalleryPickHelper.context;
                PathConsumer pathConsumer2 = imageSelectionGalleryPickHelper.pathConsumer;
                // A null Uri means nothing was picked.
                if (uri == null) {
                    pathConsumer2.accept(null);
                } else {
                    try {
                        String[] strArr2 = new String[]{"_data"};
                        String obj3;
                        try (Cursor query3 = context.getContentResolver().query(uri, strArr2, null, null, null)) {
                            if (query3 == null) {
                                AppLogger.error("ImageSelectionGalleryPickHelper.handleImagePickResult: content provider for " + uri + " not available!");
                                pathConsumer2.accept(null);
                                return;
                            }
                            query3.moveToFirst();
                            obj3 = query3.getString(query3.getColumnIndex(strArr2[0]));
                            // With no _data path but a content URI, the app takes a persistable
                            // read grant (flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION) and
                            // delivers the URI string itself, so the image can still be opened
                            // later.
                            if (obj3 == null && uri.toString().startsWith("content://")) {
                                context.getContentResolver().takePersistableUriPermission(uri, 1);
                                pathConsumer2.accept(uri.toString());
                                return;
                            }
                            // a path consisting only of whitespace counts as missing
                            if (obj3 != null) {
                                int i = 0;
                                int length = obj3.length();
                                while (i < length && Character.isWhitespace(obj3.codePointAt(i))) {
                                    i += Character.charCount(obj3.codePointAt(i));
                                }
                                if (i >= length) {
                                    obj3 = null;
                                }
                            }
                        }
                        // Delivers the path, or null when the column was null for a non-content
                        // URI or held only whitespace.
                        pathConsumer2.accept(obj3);
                        return;
                    } catch (Exception e2) {
                        AppLogger.wtfException("ImageSelectionGalleryPickHelper.handleImageCaptureResult: error getting image file details.", e2);
                        AppUtils.showToastShort(context, context.getString(R.string.txt_internalError) + " " + e2.getClass());
                        pathConsumer2.accept(null);
                        return;
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onColorChanged() {
        // target must be an EditDialog whose two fields hold a Command2 and a
        // ColorPickerPanelView; the picker is hidden before its chosen color is written into the
        // command.
        EditDialog editDialog = (EditDialog) this.target;
        Command2 command = (Command2) editDialog.valueOrPrintSwitch;
        ColorPickerPanelView colorPickerPanelView = (ColorPickerPanelView) editDialog.inactiveOrColorView;
        colorPickerPanelView.pickerVisible = false;
        command.setColor(colorPickerPanelView.color);
    }

    /**
     * Errors show the message text; warnings show the cancel-success text with $1 replaced by the
     * receipt number (number 1042 gives that text with 1042 in place of $1) plus the warning;
     * other results show a toast only when the command is not silent and the text is non-empty.
     */
    public void handleCancelResult(ReceiptOpenAction receiptOpenAction) {
        ReceiptCancelCommand receiptCancelCommand = (ReceiptCancelCommand) this.target;
        Receipt receipt = receiptCancelCommand.getReceipt();
        Message2 message2 = (Message2) receiptOpenAction.result;
        long j = receiptOpenAction.receiptId;
        if (message2.isError()) {
            AppUtils.showToastNoIcon(receiptCancelCommand.context, message2.text, 0);
        } else if (message2.isWarning()) {
            AppUtils.showToastMessage(receiptCancelCommand.context, R.drawable.warning, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptCancelSuccess).replace("$1", receipt.getReceiptNumber()), message2.text, 0, false);
        } else if (!(receiptCancelCommand.silent || message2.text.isEmpty())) {
            AppUtils.showMessageToast(receiptCancelCommand.context, message2, 900);
        }
        // Only a non-error result stores the new receipt id on the command, but complete() runs in
        // every case, so the command also finishes after an error.
        if (!message2.isError()) {
            AppLogger.warn("Command_ReceiptCancel.handleResult: Set command receiptID to " + j);
            receiptCancelCommand.setReceiptId(j);
        }
        receiptCancelCommand.complete();
    }

    @Override
    public Object construct() {
        Object result;
        // Kind 1 calls a no-argument Constructor; every other kind allocates the Class in target
        // through Gson's UnsafeAllocator, which skips constructors, so fields keep their Java
        // default values.
        switch (this.kind) {
            case 1:
                Constructor constructor = (Constructor) this.target;
                try {
                    result = constructor.newInstance();
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + constructor + "' with no args", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + constructor + "' with no args", e);
                }
                break;
            default:
                Class cls = (Class) this.target;
                try {
                    result = com.google.gson.internal.UnsafeAllocator.INSTANCE.newInstance(cls);
                } catch (Exception e) {
                    throw new RuntimeException("Unable to create instance of " + cls
                            + ". Registering an InstanceCreator or a TypeAdapter for this type may fix this problem.", e);
                }
                break;
        }
        return result;
    }

    @Override
    public void onItemId(int i, long j) {
        // Kind 11 picks a printer by list position i; every other kind treats j as a discount id
        // on the product detail screen and asks before deleting it.
        switch (this.kind) {
            case 11:
                ReportSendDialog reportSendDialog = (ReportSendDialog) this.target;
                Printer2 printer2 = (Printer2) reportSendDialog.printerList.getAdapter().getItem(i);
                if (printer2 != null) {
                    // The chosen printer and state 2 are set before dismiss() so they are in place
                    // when the dialog closes; a null adapter item leaves the dialog open and
                    // unchanged.
                    reportSendDialog.receipt = printer2;
                    reportSendDialog.state = 2;
                    reportSendDialog.dismiss();
                    return;
                }
                return;
            default:
                PosDetailProductActivity posDetailProductActivity = (PosDetailProductActivity) this.target;
                ReceiptPosition receiptPosition = posDetailProductActivity.receiptPosState.position;
                // Clicks on a position that is not editable are ignored.
                if (receiptPosition.isEditable()) {
                    ReceiptPositionDiscount receiptPositionDiscount = ReceiptPositionDiscount.findById(receiptPosition.receiptId, receiptPosition.receiptPosId, j);
                    AlertDialog alertDialog = new AlertDialog(posDetailProductActivity);
                    alertDialog.setMessage(posDetailProductActivity.getString(R.string.txt_deleteDiscount).replace("$1", receiptPositionDiscount.text));
                    alertDialog.setPositiveButtonResource(R.string.lbl_yes);
                    alertDialog.setNegativeButtonResource(R.string.lbl_no);
                    // The actual deletion is left to DismissListener kind 5, which receives the
                    // activity, dialog, position and discount.
                    alertDialog.setOnDismissListener(new DismissListener(5, posDetailProductActivity, alertDialog, receiptPosition, receiptPositionDiscount));
                    alertDialog.show();
                }
                return;
        }
    }

    @Override
    public void onValueChanged(View view, double d) {
        PosDetailPaymentInOutActivity posDetailPaymentInOutActivity = (PosDetailPaymentInOutActivity) this.target;
        int i = PosDetailPaymentInOutActivity.DEFAULT_CODE;
        String string = posDetailPaymentInOutActivity.getString(R.string.lbl_amount);
        // Price level 1 extends the amount label with the inclusive text, the tax picker's value
        // rounded to two decimals and the short tax-percentage text; level 2 does the same with
        // the additional text; any other level keeps the plain amount label.
        switch (posDetailPaymentInOutActivity.receiptPos.priceLevel) {
            case 1:
                string = aavax.xml.stream.a_2.o(string, " ").append(posDetailPaymentInOutActivity.getString(R.string.lbl_inclusive)).append(" ").append(Utility.formatRounded(posDetailPaymentInOutActivity.taxPicker.getValue(false), 2, Utility.upToTwoDecimalsFormat)).append("% ").append(posDetailPaymentInOutActivity.getString(R.string.lbl_taxPercentageShort)).toString();
                break;
            case 2:
                string = aavax.xml.stream.a_2.o(string, " ").append(posDetailPaymentInOutActivity.getString(R.string.lbl_additionally)).append(" ").append(Utility.formatRounded(posDetailPaymentInOutActivity.taxPicker.getValue(false), 2, Utility.upToTwoDecimalsFormat)).append("% ").append(posDetailPaymentInOutActivity.getString(R.string.lbl_taxPercentageShort)).toString();
                break;
        }
        posDetailPaymentInOutActivity.pricePicker.setLabel(string);
    }

    @Override
    public void execute() {
        // Kind 8 passes target to a static method of OpiOutputStateMachine; every other kind
        // passes it to one of AttendedReadUIDStateMachine.
        switch (this.kind) {
            case 8:
                OpiOutputStateMachine.b((OpiOutputStateMachine) this.target);
                return;
            default:
                AttendedReadUIDStateMachine.g((AttendedReadUIDStateMachine) this.target);
                return;
        }
    }

    @Override
    public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int i, long j) {
        DeviceDriverSelection deviceDriverSelection = (DeviceDriverSelection) this.target;
        int i2 = DeviceDriverSelection.instanceCount;
        // Driver info is refreshed for the new selection before the optional external listener is
        // told, and that listener receives null as its AdapterView.
        deviceDriverSelection.refreshDriverInfo();
        AdapterView.OnItemSelectedListener onItemSelectedListener = deviceDriverSelection.onItemSelectedListener;
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(null, view, i, j);
        }
    }

    @Override
    public void onImageChanged() {
        WarehouseActivity warehouseActivity = (WarehouseActivity) this.target;
        // The path shown in the image view is copied into the current balance record before the
        // views and buttons are refreshed, so they show the new image.
        warehouseActivity.currentBalance.setImagePath(warehouseActivity.productImageView.getImagePath());
        warehouseActivity.updateViews();
        warehouseActivity.updateButtons();
    }

    @Override
    public void onLinkClicked(String str) {
        ScannerSettingsFragment scannerSettingsFragment = (ScannerSettingsFragment) this.target;
        // Any link click, whatever str holds, requests the camera permission with request code
        // 999; the answer goes to the host activity.
        DisplayProvider.requestPermissions(scannerSettingsFragment.getHostActivity(), new String[]{"android.permission.CAMERA"}, 999);
    }

    @Override
    public void onPathSelected(String str) {
        // Kind 13 closes the attachments dialog whatever the path; other kinds update an
        // ImageViewWithLabel.
        switch (this.kind) {
            case 13:
                AttachmentsDialog attachmentsDialog = (AttachmentsDialog) this.target;
                int i = AttachmentsDialog.DEFAULT_FLAGS;
                attachmentsDialog.finish();
                return;
            default:
                ImageViewWithLabel imageViewWithLabel = (ImageViewWithLabel) this.target;
                int i2 = ImageViewWithLabel.DEFAULT_VALUE;
                // A null path or one equal to the current path changes nothing, so the listener
                // fires only on a real change; a new image loads at 100 by 100 and pathChanged is
                // set before the listener runs.
                if (str == null) {
                    imageViewWithLabel.getClass();
                } else if (!str.equals(imageViewWithLabel.getImagePath())) {
                    imageViewWithLabel.setImagePath(str, 100, 100, false);
                    imageViewWithLabel.pathChanged = true;
                    PanelCallback panelCallback = imageViewWithLabel.imageChangedListener;
                    if (panelCallback != null) {
                        panelCallback.onImageChanged();
                    }
                }
                return;
        }
    }

    @Override
    public void process(Object payload, ActionResult request) {
        SoftpayPaymentActivity softpayPaymentActivity = (SoftpayPaymentActivity) this.target;
        PaymentClient paymentClient = (PaymentClient) payload;
        boolean transactionRunning = SoftpayPaymentActivity.transactionRunning;
        // A non-null request is a failure and wins even if a client was also given; otherwise a
        // client is stored and the transaction starts, and if both are null the activity ends with
        // a generic error.
        if (request != null) {
            AppLogger.warn("SoftpayPaymentActivity.getClient.clientForTarget failed, with failure: " + request.getCode() + " " + request.getReason() + " " + request.getDetails());
            softpayPaymentActivity.finishWithError("(" + softpayPaymentActivity.getString(R.string.txt_paymentMethodDriver_softpay_appNotInstalled) + ")");
            return;
        } else if (paymentClient != null) {
            softpayPaymentActivity.paymentManager = paymentClient;
            softpayPaymentActivity.executeTransaction();
            return;
        } else {
            AppLogger.warn("SoftpayPaymentActivity.getClient.clientForTarget failed, with unexpected double null failure!");
            softpayPaymentActivity.finishWithError("(" + softpayPaymentActivity.getString(R.string.lbl_error) + ")");
            return;
        }
    }

    @Override
    public void onRemoved(String str) {
        // The cached notification is cleared only when the removed id matches it, so removing an
        // unrelated notification keeps the reference. Kind 3 acts on a kitchen printer monitor's
        // status notification, other kinds on a network print worker's error notification.
        switch (this.kind) {
            case 3:
                KitchenPrinterMonitor kitchenPrinterMonitor = (KitchenPrinterMonitor) this.target;
                Notification2 notification2 = kitchenPrinterMonitor.statusNotification;
                if (notification2 != null && notification2.id.equals(str)) {
                    kitchenPrinterMonitor.statusNotification = null;
                    return;
                }
                return;
            default:
                NetworkPrintWorker networkPrintWorker = (NetworkPrintWorker) this.target;
                Notification2 notification22 = networkPrintWorker.errorNotification;
                if (notification22 != null && notification22.id.equals(str)) {
                    networkPrintWorker.errorNotification = null;
                    return;
                }
                return;
        }
    }

    @Override
    public void onResponse(int i, String str, String str2) {
        // Passes the response code and both strings unchanged to the config dialog's static
        // handler, together with the dialog.
        PrinterDriverNetworkPrintServer_ConfigDialog.dispatchServerResponse((PrinterDriverNetworkPrintServer_ConfigDialog) this.target, i, str, str2);
    }

    public void showReceipt(app.event.PrintReceiptHolder pdfTextWalker) {
        LegacyClipData legacyClipData = (LegacyClipData) this.target;
        ((ReceiptDisplay) legacyClipData.display).refresh();
        Message2 message2 = (Message2) pdfTextWalker.result;
        if (!message2.text.isEmpty()) {
            AppUtils.showMessageToast((MainActivity) legacyClipData.host, message2, message2.isSuccess() ? 900 : 2500);
        }
    }

    @Override
    public void onSyncEvent(int i) {
        // State 6, which the default branch names E_SYNC_FINISHED_SUCCESS, is the only state the
        // first three kinds react to.
        switch (this.kind) {
            case 0: {
                PelsaVioActivity pelsaVioActivity = (PelsaVioActivity) this.target;
                CustomerGroup customerGroup = PelsaVioActivity.currentCustomerGroup;
                if (i == 6) {
                    // After a successful sync, customers, groups and statistics are reloaded from
                    // the database before anything is redrawn.
                    pelsaVioActivity.customers = Customer.loadAll();
                    int mode = 0;
                    pelsaVioActivity.customerGroups = CustomerGroup.loadAll(false);
                    pelsaVioActivity.statistics = CustomerStatistics.createFromDatabase(CashboxDbHelper.getCheckedDatabase(false));
                    int i3 = PelsaVioActivity.currentCustomerGroup.displayMode;
                    // The group's display mode 3 is kept only when both license checks pass; any
                    // other mode passes unchanged, and a rejected mode 3 becomes 0.
                    if (i3 != 3 || (LicenseManager.hasLicensedFeature(3) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5))) {
                        mode = i3;
                    }
                    // With search text present, mode 3 falls back to 1, so group mode 3 with the
                    // text "ab" refreshes the list instead of the graphical view.
                    if (mode == 3 && pelsaVioActivity.searchField.getText().length() > 0) {
                        mode = 1;
                    }
                    if (mode == 3) {
                        pelsaVioActivity.graphicalDisplay.setData(PelsaVioActivity.currentCustomerGroup, pelsaVioActivity.statistics);
                    } else {
                        pelsaVioActivity.refreshList(true);
                    }
                }
                return;
            }
            case 7: {
                ExternalOrderEditDialog externalOrderEditDialog = (ExternalOrderEditDialog) this.target;
                if (i == 6) {
                    externalOrderEditDialog.bindState(externalOrderEditDialog.formState);
                    // A save that waits for its lock is tried again only after the order has
                    // been shown anew.
                    if (externalOrderEditDialog.cancelActionPending) {
                        externalOrderEditDialog.trySaveChanges();
                    }
                }
                return;
            }
            case 22: {
                ConfigurableDialog configurableDialog = (ConfigurableDialog) this.target;
                if (i == 6) {
                    AppLogger.warn("Command_ReceiptSwitchUser.syncStatusListener: trigger performUserSwitchInternal ...");
                    // A successful sync triggers the pending switch of receipt users.
                    configurableDialog.switchReceiptUsers();
                }
                return;
            }
            default: {
                String str;
                ApplicationExitActivity applicationExitActivity = (ApplicationExitActivity) this.target;
                int i4 = ApplicationExitActivity.DEFAULT_FLAGS;
                // Each state from 1 to 7 is logged by name; any other value reaches throw null,
                // which throws a NullPointerException.
                switch (i) {
                    case 1:
                        str = "A_IDLE";
                        break;
                    case 2:
                        str = "B_PREPARING_TO_SEND";
                        break;
                    case 3:
                        str = "C1_SEND_WITH_CLIENTDATA";
                        break;
                    case 4:
                        str = "C2_SEND_WITHOUT_CLIENTDATA";
                        break;
                    case 5:
                        str = "D_PROCESSING_RESPONSE";
                        break;
                    case 6:
                        str = "E_SYNC_FINISHED_SUCCESS";
                        break;
                    case 7:
                        str = "E_SYNC_FINISHED_ERROR";
                        break;
                    default:
                        throw null;
                }
                AppLogger.warn("ApplicationExitActivity.syncStatusListener: newState=" + str);
                // Both final states, success 6 and error 7, cancel the exit timer and finish the
                // activity, so an error does not hold up the exit.
                if (i == 6 || i == 7) {
                    applicationExitActivity.exitTimer.cancel();
                    applicationExitActivity.performFinish();
                }
                return;
            }
        }
    }
}
