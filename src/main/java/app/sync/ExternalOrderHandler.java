/*
 * Scans the cashbox database for open receipts that carry external-order context data, and drives
 * each one through voucher printing, provider confirmation, automatic payment, preview printing
 * and user notifications. printExternalOrderVouchers is the entry point. It locks every receipt it
 * works on under the owner "req_order", collects those receipts in a list that
 * processExternalOrder also appends to, and revokes all of them at the end of the pass.
 * parseOrderOptions turns the receipt and confirmation JSON into flags. autoPayReceipt and
 * printReceiptPreview write their results back into the receipt context data, so later passes skip
 * steps that already have a result. notificationsByReceipt survives between passes and is rebuilt
 * on each one.
 */
package app.sync;

import android.content.Context;
import android.database.Cursor;

import app.action.ReceiptOpenAction;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.externalorder.ExternalOrderData;
import app.externalorder.OrderProvider;
import app.externalorder.OrderStatus;
import app.files2.Message2;
import app.files2.Utility;
import app.group.FilterPredicate;
import app.lock.LockManager;
import app.log.AppLogger;
import app.log.Notification2;
import app.log.NotificationCenter;
import app.log.NotificationManager2;
import app.receipt.Receipt;
import app.receipt.ReceiptConfirmation;
import app.receipt.ReceiptPosition;
import app.settings3.EntityType;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import enums.BarcodeTypes;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.cashbox.model.printforms.PrintForm_Voucher;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import time.DateTime;

/**
 * One instance keeps the localized texts and the notification map across repeated passes, so it
 * should be reused rather than created for each pass.
 */
public final class ExternalOrderHandler {

    public final String receiptLabel;

    public final String receiptPayedInfo;

    public final String voucherPrintErrorTitle;

    public final String voucherPrintErrorMessage;

    public final String previewPrintErrorTitle;

    public final String previewPrintErrorMessage;

    public final String notificationTitle;

    public final String notificationMessage;

    public final String unconfirmedNotificationMessage;

    public final String confirmFailedTitle;

    public final String confirmFailedMessage;

    public final String autoPayFailedTitle;

    public final String autoPayFailedMessage;

    public final String autoPayPrintFailedTitle;

    public final String autoPayPrintFailedMessage;

    public final String autoPayInsufficientPayment;

    /**
     * Keyed by the external receipt ID (sourceExt); processExternalOrder reads it to reuse an
     * existing unconfirmed-order notification, and printExternalOrderVouchers replaces its
     * contents after every pass.
     */
    public final HashMap<String, Notification2> notificationsByReceipt = new HashMap<>();

    /**
     * Resolves all user-facing texts once from the service; the "$1".."$4" placeholders inside
     * them are filled later with String.replace, so a missing placeholder just leaves the text
     * unchanged.
     */
    public ExternalOrderHandler(ServiceSync_Service s) {
        this.receiptLabel = s.getString(R.string.lbl_receipt);
        this.receiptPayedInfo = s.getString(R.string.txt_receiptPayedInfo);
        this.voucherPrintErrorTitle = s.getString(R.string.txt_externalOrderVoucherPrintErrorTitle);
        this.voucherPrintErrorMessage = s.getString(R.string.txt_externalOrderVoucherPrintErrorMessage);
        this.previewPrintErrorTitle = s.getString(R.string.txt_externalOrderPreviewPrintErrorTitle);
        this.previewPrintErrorMessage = s.getString(R.string.txt_externalOrderPreviewPrintErrorMessage);
        this.notificationTitle = s.getString(R.string.lbl_externalOrderNotificationTitle);
        this.notificationMessage = s.getString(R.string.txt_externalOrderNotificationMessage);
        this.unconfirmedNotificationMessage = s.getString(R.string.txt_externalOrderUnconfirmedNotificationMessage);
        this.confirmFailedTitle = s.getString(R.string.lbl_externalOrderConfirmFailedTitle);
        this.confirmFailedMessage = s.getString(R.string.txt_externalOrderConfirmFailedMessage);
        this.autoPayFailedTitle = s.getString(R.string.txt_externalOrderAutoPayFailedTitle);
        this.autoPayFailedMessage = s.getString(R.string.txt_externalOrderAutoPayFailedMessage);
        this.autoPayPrintFailedTitle = s.getString(R.string.txt_externalOrderAutoPayPrintFailedTitle);
        this.autoPayPrintFailedMessage = s.getString(R.string.txt_externalOrderAutoPayPrintFailedMessage);
        this.autoPayInsufficientPayment = s.getString(R.string.txt_externalOrderAutoPayFailedInsufficientPayment);
    }

    /**
     * Derives the per-receipt flags from two JSON strings, the receipt context (order
     * configuration, autoPayment and previewPrint results) and the confirmation context
     * (autoConfirm result), combined with three global settings.
     */
    public static ReceiptOptions parseOrderOptions(String receiptContext, String confirmationContext) {
        boolean confirmRequired;
        boolean confirmOrder;
        boolean printVouchers;
        boolean sendNotification;
        boolean printReceipt;
        JSONObject receiptContextJson = AppUtils.parseJsonObjectOptional(receiptContext, false);
        JSONObject confirmationContextJson = AppUtils.parseJsonObjectOptional(confirmationContext, false);
        ExternalOrderData orderConfig = ExternalOrderData.fromContextData(receiptContextJson);
        // org.json isNull is true both for an absent key and for JSON null, so a confirmation
        // without an autoConfirm block turns on confirmation, notification and receipt printing.
        if (confirmationContextJson.isNull("autoConfirm")) {
            confirmOrder = true;
            printReceipt = true;
            sendNotification = true;
        } else {
            // Steps that already have a recorded result are not repeated.
            JSONObject autoConfirm = confirmationContextJson.optJSONObject("autoConfirm");
            JSONObject autoPay = receiptContextJson.optJSONObject("autoPayment");
            JSONObject previewPrint = receiptContextJson.optJSONObject("previewPrint");
            // A recorded false also counts as a result: only a missing or null success key keeps a
            // step enabled, so a failed auto-payment written by autoPayReceipt is not attempted
            // again.
            confirmOrder = autoConfirm == null || autoConfirm.isNull("autoConfirmSuccess");
            sendNotification = autoPay == null || autoPay.isNull("autoPaymentSuccess");
            printReceipt = previewPrint == null || previewPrint.isNull("previewPrintSuccess");
        }
        boolean enableAutoPay = SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_AUTO_PAYMENT_ENABLED.getBoolean();
        boolean enablePreviewPrint = SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_PREVIEW_PRINT_ENABLED.getBoolean();
        // Without parsed order data or with a blank provider, every flag is off and the order is
        // left alone by processExternalOrder apart from the null-config path.
        if (orderConfig != null && !orderConfig.provider.isBlank()) {
            printVouchers = confirmOrder && orderConfig.timeChangeDisabled;
            // Example: with the auto-payment setting on, an order marked paymentExternal and
            // paymentAutoConfirm, and no autoPaymentSuccess recorded yet, this is true and
            // confirmRequired below becomes false; once any result is recorded it flips, so
            // confirmRequired turns true.
            sendNotification = enableAutoPay && sendNotification && orderConfig.paymentExternal && orderConfig.paymentAutoConfirm;
            confirmRequired = !sendNotification;
            // The preview-print setting can only turn this flag off; a recorded
            // previewPrintSuccess has already cleared it above.
            printReceipt = enablePreviewPrint && printReceipt;
        } else {
            printVouchers = false;
            sendNotification = false;
            printReceipt = false;
            confirmRequired = false;
        }
        return new ReceiptOptions(orderConfig, printVouchers, sendNotification, printReceipt, confirmRequired);
    }

    /**
     * Returns true only when the lock status read back right after the request is the held state
     * (case 2); a pending or foreign lock yields false with no retry, so the caller simply tries
     * again on the next pass.
     */
    public static boolean tryAcquireLock(long id, String description, EntityType entityType) {
        // Every lock taken here uses the owner "req_order", and callers must revoke with that same
        // owner, as printExternalOrderVouchers and processExternalOrder do.
        LockManager.requestLock2("req_order", entityType, id, description, false, false);
        String beanName = entityType.beanName;
        int status = LockManager.getLockStatus(id, "req_order", entityType);
        switch (BarcodeTypes.ordinal(status)) {
            case 0:
                AppLogger.error("ExternalOrderHandler.tryAcquireLock: requestLock called for " + beanName + " '" + id + "', but lockStatus is still NOT_LOCKED.");
                return false;
            case 1:
                AppLogger.warn("ExternalOrderHandler.tryAcquireLock: requestLock called for " + beanName + " '" + id + "', waiting for lock.");
                return false;
            case 2:
                return true;
            case 3:
                AppLogger.warn("ExternalOrderHandler.tryAcquireLock: " + beanName + " '" + id + "' is locked by another instance.");
                return false;
            default:
                AppLogger.warn("ExternalOrderHandler.tryAcquireLock: " + beanName + " '" + id + "' could not be locked (" + eu.elnerex.mapi.opi.ch.a_2.t(status) + ").");
                return false;
        }
    }

    /**
     * Pays an external order without user interaction: it checks the given amount, moves the
     * receipt into the local number range if needed, sets the payment data and the paid status,
     * logs a protocol entry, prints an invoice, and notifies. It returns the receipt actually
     * paid, which may be a new copy with a different receiptId.
     */
    public final Receipt autoPayReceipt(Context context, Receipt source, ExternalOrderData orderConfig) {
        Receipt target;
        double givenAmount = orderConfig.paymentAmountGiven;
        // When compareDoubles reports 0 against zero, the order's given amount is kept and checked
        // against the total rounded to two decimals; in every other case the given amount is
        // replaced by the receipt's gross total.
        int c = Utility.compareDoubles(givenAmount, 0.0d);
        if (c == 0) {
            target = source;
            // Example: a total of 12.345 rounds to 12.35, so a given amount of 12.34 fails here,
            // while 12.35 passes.
            if (Math.abs(givenAmount) < Math.abs(Utility.roundTo(source.getAmountSumGross(), 2))) {
                AppLogger.wtf("ExternalOrderHandler.autoPayReceipt: could not pay receipt '" + source.receiptId + "', amount given (" + givenAmount + ") is less than receipt total (" + source.getAmountSumGross() + ").");
                NotificationManager2 dayBookNotificationManager = NotificationCenter.manager;
                dayBookNotificationManager.addSimpleNotification(30, 0, this.autoPayFailedTitle, this.autoPayFailedMessage.replace("$1", source.getReceiptNumber()).replace("$2", this.autoPayInsufficientPayment));
                JSONObject retVal = new JSONObject();
                AppUtils.putBoolean(retVal, "autoPaymentSuccess", false);
                AppUtils.putString(retVal, "autoPaymentMessage", this.autoPayInsufficientPayment);
                // The failure is recorded under "autoPayment" so that parseOrderOptions sees a
                // result and does not retry the payment.
                target.putContextData(retVal, "autoPayment");
                return target;
            }
        } else {
            givenAmount = source.getAmountSumGross();
        }
        Receipt target2 = source;
        // A receipt already inside the number range is paid in place; otherwise copyAndPay
        // produces the receipt to pay, and later steps work on that copy.
        if (source.isNumberInRange()) {
            target = target2;
        } else {
            try {
                target = source.copyAndPay("req_order");
            } catch (Exception ex) {
                AppLogger.wtf("ExternalOrderHandler.autoPayReceipt: could not copy '" + source.receiptId + "' to local (" + ex.getMessage() + ").");
                NotificationCenter.manager.addSimpleNotification(30, 0, this.autoPayFailedTitle, this.autoPayFailedMessage.replace("$1", source.getReceiptNumber()).replace("$2", ex.getMessage() != null ? ex.getMessage() : ""));
                JSONObject retVal2 = new JSONObject();
                AppUtils.putBoolean(retVal2, "autoPaymentSuccess", false);
                AppUtils.putString(retVal2, "autoPaymentMessage", ex.getMessage());
                // If the copy fails, the failure is stored on the source receipt, which is also
                // returned, so the caller sees an unchanged receiptId.
                source.putContextData(retVal2, "autoPayment");
                return source;
            }
        }
        long receiptId = target.receiptId;
        target.setAmountGiven(givenAmount);
        // Payment method type 1 gets an empty payment method; any other type is mapped to a named
        // non-cash method derived from the order.
        if (orderConfig.paymentMethodType == 1) {
            target.setPaymentMethod("");
        } else {
            String paymentLabel = orderConfig.getPaymentMethodLabel(context);
            // Example: origin "Web" and a payment label "Card" give "<non-cash label> (Web,
            // Card)", which is cut to at most 50 characters before the lookup by name.
            String paymentMethodGroup = orderConfig.paymentMethodType == 1 ? "" : Utility.truncateText(50, context.getString(R.string.lbl_paymentMethodNonCash) + " (" + target.receiptOrigin + (paymentLabel == null ? "" : ", " + paymentLabel) + ")", null);
            PaymentMethod paymentMethod = PaymentMethod.findByName(paymentMethodGroup, false);
            // When the name lookup yields CASH, a new INVISIBLE method named with the trimmed text
            // is created. A DELETED method is made INVISIBLE again, so that its label can still be
            // assigned.
            if (paymentMethod == PaymentMethod.CASH) {
                PaymentMethod paymentMethod2 = PaymentMethod.create();
                if (paymentMethodGroup == null) {
                    paymentMethodGroup = "";
                }
                paymentMethod2.name = paymentMethodGroup.trim();
                paymentMethod2.status = ItemStatus.INVISIBLE;
                paymentMethod = paymentMethod2;
            } else if (paymentMethod.status == ItemStatus.DELETED) {
                paymentMethod.status = ItemStatus.INVISIBLE;
            }
            target.setPaymentMethod(paymentMethod.getLabel());
        }
        target.setAmountTip(orderConfig.paymentTip);
        // Change is forced to zero, so the protocol entry below always reports 0.00 change for
        // auto-paid receipts.
        target.setAmountChange(0.0d);
        JSONObject retValPay = new JSONObject();
        // The status change returns a message instead of throwing; a warning or error is stored as
        // a failed autoPayment, but the steps after it still run.
        Message2 statusChangeStatus = target.setStatus(ReceiptStatus.PAYED_READONLY);
        if (statusChangeStatus.isWarningOrError()) {
            AppLogger.wtf("ExternalOrderHandler.autoPayReceipt: status change of receipt '" + receiptId + "' failed with message '" + statusChangeStatus.text + "'.");
            NotificationCenter.manager.addSimpleNotification(30, 0, this.autoPayFailedTitle, this.autoPayFailedMessage.replace("$1", target.getReceiptNumber()).replace("$2", statusChangeStatus.text));
            AppUtils.putBoolean(retValPay, "autoPaymentSuccess", false);
            AppUtils.putString(retValPay, "autoPaymentMessage", statusChangeStatus.text);
        } else {
            AppUtils.putBoolean(retValPay, "autoPaymentSuccess", true);
        }
        target.putContextData(retValPay, "autoPayment");
        // -1 is written as the changing user, so the change is not attributed to a logged-in user.
        target.setChangedUserId(-1L);
        ProtocolEntry.log(receiptId, this.receiptLabel + " " + target.getReceiptNumber(), this.receiptPayedInfo.replace("$1", target.getPaymentMethod(true)).replace("$2", Utility.formatRounded(target.getAmountSumGross(), 2, Utility.twoDecimalFormat)).replace("$3", Utility.formatRounded(target.getAmountGiven(), 2, Utility.twoDecimalFormat)).replace("$4", Utility.formatRounded(target.amountChange, 2, Utility.twoDecimalFormat)), EntityType.RECEIPT);
        List<Printer2> invoicePrinters = PrintManager2.getInvoicePrinters(target.getPaymentMethod(false));
        // The invoice printer list is filtered and then limited to its first entry, so at most one
        // printer receives the invoice.
        PrintManager2.printInvoice(target, "req_order", false, false, (List) invoicePrinters.stream().filter(new FilterPredicate(15)).limit(1L).collect(Collectors.toList()), true);
        // lastStatus is a shared static, so it must be read right after printInvoice and before
        // any other print call overwrites it.
        Message2 ticketPrintStatus = PrintManager2.lastStatus;
        if (ticketPrintStatus.isError()) {
            AppLogger.wtf("ExternalOrderHandler.printAutoPaidReceipt: printing of receipt '" + receiptId + "' failed with message '" + ticketPrintStatus.text + "'.");
            NotificationManager2 dayBookNotificationManager2 = NotificationCenter.manager;
            dayBookNotificationManager2.addSimpleNotification(30, 0, this.autoPayPrintFailedTitle, this.autoPayPrintFailedMessage.replace("$1", target.getReceiptNumber()).replace("$2", ticketPrintStatus.text));
        }
        // A notification is sent whether or not the payment or printing succeeded, using the data
        // of the paid receipt, which may be the copy.
        sendOrderNotification(target.receiptId, target.getReceiptNumber(), target.receiptOrigin, target.getReceiptIdExternal(), target.receiptDateTime, orderConfig);
        return target;
    }

    /**
     * Adds a non-silent notification that opens the receipt. Its ID is the external receipt ID and
     * it is valid until the receipt date. Nothing happens when the notifications setting is off.
     */
    public final void sendOrderNotification(long receiptId, String receiptNumber, String sourceInt, String sourceExt, DateTime receiptDateTime, ExternalOrderData orderConfig) {
        if (SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_NOTIFICATIONS_ENABLED.getBoolean()) {
            // The title and text name the external source ID, or the internal one when the
            // external ID is blank.
            String source = orderConfig.srcIdExt.isBlank() ? orderConfig.srcIdInt : orderConfig.srcIdExt;
            String title = this.notificationTitle.replace("$1", source);
            String description = this.notificationMessage.replace("$1", receiptNumber).replace("$2", sourceInt).replace("$3", source);
            String notificationId = sourceExt;
            boolean silent = false;
            int importance = 40;
            DateTime validUntil = receiptDateTime;
            Notification2 notification2 = new Notification2(notificationId, importance, silent, validUntil, 0, title, description, new ReceiptOpenAction(receiptId, sourceExt), R.string.lbl_openReceipt, null);
            NotificationManager2 notificationManager = NotificationCenter.manager;
            // Listeners are notified only when add reports that the collection changed.
            if (notificationManager.notifications.add(notification2)) {
                notificationManager.notifyListeners();
            }
        }
    }

    /**
     * Runs the steps selected by options for one unconfirmed external order: provider
     * confirmation, auto-payment, notification, and preview printing. It returns a notification
     * only for the unconfirmed-notification path, and the caller keeps that notification in
     * notificationsByReceipt; every other path returns null.
     */
    public final Notification2 processExternalOrder(Context context, ArrayList<Receipt> lockedReceipts, long receiptId, String receiptNumber, String sourceInt, String sourceExt, DateTime receiptDateTime, ReceiptOptions options) {
        int timespan;
        ExternalOrderData config = options.config;
        if (config != null) {
            if (options.allowPrint) {
                // The confirmation is locked under its own entity type with sourceExt as the
                // description, so it is independent of the receipt lock tracked in lockedReceipts.
                if (tryAcquireLock(receiptId, sourceExt, EntityType.RECEIPT_CONFIRMATION)) {
                    ReceiptConfirmation receiptConfirmation = (ReceiptConfirmation) ReceiptConfirmation.CACHE.get(receiptId);
                    OrderStatus status = receiptConfirmation.status;
                    DateTime targetConfirmationDateTime = receiptConfirmation.requestedDate;
                    // The order type selects which waiting-time setting is used; any other type
                    // uses a timespan of 0.
                    if (status == OrderStatus.UNCONFIRMED) {
                        int type = BarcodeTypes.ordinal(config.orderType);
                        switch (type) {
                            case 1:
                                timespan = SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_DELIVERY_TIME.getInt();
                                break;
                            case 2:
                                timespan = SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_PICKUP_TIME.getInt();
                                break;
                            default:
                                timespan = 0;
                                break;
                        }
                        // The confirmed time is at least the configured delivery or pickup time from now.
                        DateTime now = new DateTime();
                        DateTime candidate = now.u(timespan);
                        // An overdue confirmation always takes the computed candidate time,
                        // replacing the requested date.
                        if (receiptConfirmation.isOverdue() || targetConfirmationDateTime.a(candidate) <= 0) {
                            targetConfirmationDateTime = candidate;
                        }
                        OrderProvider orderProvider = OrderProvider.createProvider(config);
                        OrderConfirmationConsumer callback = new OrderConfirmationConsumer(this, sourceExt, receiptId, config, receiptConfirmation, targetConfirmationDateTime);
                        // The status change from its current value to CONFIRMED is asynchronous;
                        // the result goes to OrderConfirmationConsumer, which gets this handler
                        // and the target time. On this path the confirmation lock is not revoked
                        // by this method.
                        orderProvider.updateOrderStatus(sourceExt, config, status, OrderStatus.CONFIRMED, targetConfirmationDateTime, callback);
                    } else {
                        // A confirmation that is no longer UNCONFIRMED needs no update, so its
                        // lock is released at once.
                        LockManager.revokeLock(receiptId, "req_order", sourceExt, EntityType.RECEIPT_CONFIRMATION);
                    }
                }
            }
            if (options.allowSend) {
                // A receipt already locked earlier in this pass is paid without another lock
                // request, which avoids a second lock entry for it.
                if (lockedReceipts.stream().anyMatch(new IdFilter(receiptId, 0))) {
                    autoPayReceipt(context, Receipt.getById(receiptId), config);
                } else if (tryAcquireLock(receiptId, receiptNumber, EntityType.RECEIPT)) {
                    Receipt receipt = Receipt.getById(receiptId);
                    lockedReceipts.add(receipt);
                    Receipt receipt2 = autoPayReceipt(context, receipt, config);
                    // A paid copy has its own ID and lock, so it is added as well, and
                    // printExternalOrderVouchers revokes both.
                    if (receipt2.receiptId != receiptId) {
                        lockedReceipts.add(receipt2);
                    }
                }
            }
            if (options.autoMode) {
                if (options.allowPrint) {
                    this.sendOrderNotification(receiptId, receiptNumber, sourceInt, sourceExt, receiptDateTime, options.config);
                } else {
                    // Returning the existing notification lets the caller carry it into the new
                    // map, so it is not removed as obsolete and is not duplicated.
                    Notification2 existingNotification = this.notificationsByReceipt.get(sourceExt);
                    if (existingNotification != null) {
                        return existingNotification;
                    }
                    // With notifications disabled, null is returned, and the caller's pruning then
                    // removes any older notification for this order.
                    if (!SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_NOTIFICATIONS_ENABLED.getBoolean()) {
                        return null;
                    }
                    String source = config.srcIdExt.isBlank() ? config.srcIdInt : config.srcIdExt;
                    String externalReceiptNotificationTitle = this.notificationTitle.replace("$1", source);
                    String externalReceiptNotificationText = this.unconfirmedNotificationMessage.replace("$1", receiptNumber).replace("$2", sourceInt).replace("$3", source);
                    // This variant is silent and its open action carries no external ID, unlike
                    // the notification built in sendOrderNotification.
                    Notification2 externalReceiptNotification = new Notification2(sourceExt, 40, true, receiptDateTime, 0, externalReceiptNotificationTitle, externalReceiptNotificationText, new ReceiptOpenAction(receiptId, null), R.string.lbl_openReceipt, null);
                    NotificationManager2 dayBookNotificationManager3 = NotificationCenter.manager;
                    if (dayBookNotificationManager3.notifications.add(externalReceiptNotification)) {
                        dayBookNotificationManager3.notifyListeners();
                    }
                    return externalReceiptNotification;
                }
            }
        }
        // Also reached when config is null. A return on the autoMode path above skips this preview
        // step.
        if (options.confirmRequired) {
            if (lockedReceipts.stream().anyMatch(new IdFilter(receiptId, 1))) {
                printReceiptPreview(Receipt.getById(receiptId));
            } else if (tryAcquireLock(receiptId, receiptNumber, EntityType.RECEIPT)) {
                Receipt receipt3 = Receipt.getById(receiptId);
                lockedReceipts.add(receipt3);
                printReceiptPreview(receipt3);
            }
        }
        return null;
    }

    /**
     * Runs one full pass and must be called repeatedly: vouchers first, then the unconfirmed
     * orders, then notification pruning, lock release and cache cleanup, in that order. The
     * setting check at the start skips all of it, including cache cleanup.
     */
    public final void printExternalOrderVouchers(Context context) {
        if (!SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_ENABLED.getBoolean()) {
            return;
        }
        ArrayList<Receipt> lockedReceipts = new ArrayList<>();
        if (SettingKey.SERVICE_SYNC_EXTERNAL_ORDERS_VOUCHER_PRINT_ENABLED.getBoolean()) {
            // Voucher printing is skipped entirely when no active printer passes the filter.
            List<Printer2> printers = Printer2.listActivePrinters().stream().filter(new FilterPredicate(14)).toList();
            if (!printers.isEmpty()) {
                String[] projection = {"r.ReceiptID"};
                // Selects open, unclosed receipts whose context data mentions externalOrder and
                // that still have open positions with fewer vouchers printed than ordered;
                // grouping by ReceiptID returns each receipt once.
                String selection = "r.ReceiptStatusID = " + ReceiptStatus.OPEN + " AND r.ClosingStatus = 0 AND r.ContextData NOT NULL AND r.ContextData LIKE '%externalOrder%' AND rp.Status = " + ReceiptStatus.OPEN + " AND rp.VoucherPrintedQuantity < rp.Quantity";
                try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("Receipts AS r INNER JOIN ReceiptPositions AS rp ON rp.ReceiptID = r.ReceiptID", projection, selection, null, "r.ReceiptID", null, null)) {
                    while (cursor.moveToNext()) {
                        // A null ID becomes -1 and is passed straight to Receipt.getById.
                        long receiptId = cursor.isNull(0) ? -1L : cursor.getLong(0);
                        Receipt receipt = Receipt.getById(receiptId);
                        List<ReceiptPosition> positions = receipt.getPositions();
                        Iterator<ReceiptPosition> it = positions.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            ReceiptPosition receiptPosition = it.next();
                            Iterator<Printer2> it2 = printers.iterator();
                            while (true) {
                                if (!it2.hasNext()) {
                                    break;
                                }
                                Printer2 printer = it2.next();
                                // The lock is requested only after canPrintPosition accepts a
                                // position for a printer, so receipts with nothing to print are
                                // never locked.
                                if (PrintForm_Voucher.canPrintPosition(printer, receiptPosition, receipt) && tryAcquireLock(receiptId, receipt.getReceiptNumber(), EntityType.RECEIPT)) {
                                    lockedReceipts.add(receipt);
                                    printOrderVouchers(receipt);
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure ends the voucher scan for this pass, but the confirmation part
                    // below still runs with the locks taken so far.
                    AppLogger.wtfException("ExternalOrderHandler.printExternalOrderVouchers: voucher printing failed.", ex);
                }
            }
        }
        HashMap<String, Notification2> externalReceiptMappingNew = new HashMap<>();
        String[] projection2 = {"r.ReceiptID", "r.ReceiptNumber", "r.CashboxName", "r.ReceiptIDExternal", "r.ContextData", "rc.ContextData", "r.ReceiptDateTime"};
        // Only receipts whose confirmation code is 'UNCF' are selected, and the text 'null' is
        // excluded along with SQL NULL, because parseOrderOptions reads that column as JSON.
        String selection2 = "r.ReceiptStatusID=" + ReceiptStatus.OPEN + " AND r.ClosingStatus=0 AND r.ContextData NOT NULL AND r.ContextData != 'null' AND rc.ConfirmationStatusCode='UNCF'";
        try (Cursor cursor3 = CashboxDbHelper.getCheckedDatabase(false).query("Receipts AS r INNER JOIN ReceiptConfirmations AS rc ON rc.ReceiptID = r.ReceiptID", projection2, selection2, null, null, null, null)) {
            while (cursor3.moveToNext()) {
                long receiptId2 = cursor3.isNull(0) ? -1L : cursor3.getLong(0);
                String receiptNumber = cursor3.isNull(1) ? "" : cursor3.getString(1);
                String sourceInt = cursor3.isNull(2) ? "" : cursor3.getString(2);
                String sourceExt = cursor3.isNull(3) ? "" : cursor3.getString(3);
                String contextData = cursor3.isNull(4) ? "" : cursor3.getString(4);
                String confirmationData = cursor3.isNull(5) ? "" : cursor3.getString(5);
                // A null date column is passed to the parser as null rather than as an empty
                // string.
                DateTime receiptDateTime = Utility.parseDateTime(cursor3.isNull(6) ? null : cursor3.getString(6), Utility.isoDateTimeMillis, false);
                ReceiptOptions options = parseOrderOptions(contextData, confirmationData);
                // lockedReceipts is shared with the voucher phase, so a receipt locked there is
                // reused here without a new lock.
                Notification2 notification = processExternalOrder(context, lockedReceipts, receiptId2, receiptNumber, sourceInt, sourceExt, receiptDateTime, options);
                if (notification != null) {
                    externalReceiptMappingNew.put(sourceExt, notification);
                }
            }
        } catch (Exception ex) {
            AppLogger.wtfException("ExternalOrderHandler.handleExternalOrderReceipts: other error.", ex);
        }
        HashMap<String, Notification2> hashMap = this.notificationsByReceipt;
        Iterator<Map.Entry<String, Notification2>> iterator2 = hashMap.entrySet().iterator();
        while (iterator2.hasNext()) {
            Map.Entry<String, Notification2> entry2 = iterator2.next();
            // Notifications whose external receipt was not returned in this pass are removed from
            // the manager as well as from the map; the new ones are then merged in.
            if (!externalReceiptMappingNew.containsKey(entry2.getKey())) {
                Notification2 obsoleteNotification = entry2.getValue();
                NotificationCenter.manager.removeNotification(obsoleteNotification);
                iterator2.remove();
            }
        }
        hashMap.putAll(externalReceiptMappingNew);
        // All receipt locks taken in this pass are released here, including those of paid copies;
        // confirmation locks are handled separately.
        Iterator<Receipt> it3 = lockedReceipts.iterator();
        while (it3.hasNext()) {
            Receipt receipt2 = it3.next();
            LockManager.revokeLock(receipt2.receiptId, "req_order", receipt2.getReceiptNumber(), EntityType.RECEIPT);
        }
        DBManager.cleanupCaches();
    }

    /**
     * Prints a preview invoice for a receipt that is still OPEN; any other status returns without
     * printing or recording a result.
     */
    public final void printReceiptPreview(Receipt receipt) {
        if (receipt.status != ReceiptStatus.OPEN) {
            return;
        }
        List<Printer2> invoicePrinters = PrintManager2.getInvoicePrinters(receipt.getPaymentMethod(false));
        PrintManager2.printInvoice(receipt, "req_order", true, false, invoicePrinters, false);
        Message2 previewPrintStatus = PrintManager2.lastStatus;
        if (previewPrintStatus.isError()) {
            AppLogger.wtf("ExternalOrderHandler.printReceiptPreview: error when printing preview for '" + receipt.receiptId + "' with message '" + previewPrintStatus.text + "'.");
            NotificationCenter.manager.addSimpleNotification(30, 0, this.previewPrintErrorTitle, this.previewPrintErrorMessage.replace("$1", receipt.getReceiptNumber()).replace("$2", previewPrintStatus.text));
            // On error nothing is recorded, so the previewPrint result stays unset and
            // parseOrderOptions keeps the preview enabled for the next pass.
            return;
        }
        JSONObject retValPreview = new JSONObject();
        AppUtils.putBoolean(retValPreview, "previewPrintSuccess", true);
        // Recording success under "previewPrint" makes parseOrderOptions turn receipt printing off
        // for this receipt from then on.
        receipt.putContextData(retValPreview, "previewPrint");
    }

    /**
     * Prints the vouchers of a receipt and reports the shared print status right after the call.
     */
    public final void printOrderVouchers(Receipt receipt) {
        long receiptId = receipt.receiptId;
        PrintManager2.printVouchers("req_order", receipt, false);
        Message2 printStatus = PrintManager2.lastStatus;
        // A warning is only logged; an error is logged and also shown to the user as a
        // notification.
        if (printStatus.isWarning()) {
            AppLogger.error("ExternalOrderHandler.printExternalOrderVouchers: warning when printing vouchers for '" + receiptId + "' with message '" + printStatus.text + "'.");
        } else if (printStatus.isError()) {
            AppLogger.wtf("ExternalOrderHandler.printExternalOrderVouchers: error when printing vouchers for '" + receiptId + "' with message '" + printStatus.text + "'.");
            NotificationCenter.manager.addSimpleNotification(30, 0, this.voucherPrintErrorTitle, this.voucherPrintErrorMessage.replace("$1", receipt.getReceiptNumber()).replace("$2", printStatus.text));
        }
    }
}
