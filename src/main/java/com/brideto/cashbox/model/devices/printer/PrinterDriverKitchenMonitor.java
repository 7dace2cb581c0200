/*
 * Feeds a kitchen monitor. Every call first makes sure a background KitchenPrinterMonitor thread
 * for the device address is alive, then hands it work through its lock-guarded queue or reads its
 * status and drawer flags. writeData formats the text with the shared EPSON helper and queues a
 * job that also carries a receipt JSON built from the print data map. That JSON holds the receipt
 * header, the positions this printer shows, and, for each other active kitchen monitor printer,
 * the positions that printer shows, plus a leftover group for positions no such printer takes.
 * disconnect is ignored, so only shutdown stops the thread.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.cashbox.model.printforms.PrintForm_Voucher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.async.ReceiptStatus;
import app.cashbox.data.Printer2;
import app.customer.Customer;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.log.AppLogger;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductType;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.PrinterDriverInfo;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.FormatHelper;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;

public class PrinterDriverKitchenMonitor extends DeviceDriver implements PrinterDevice {
    private static final String DATA_SEPARATOR = ";";
    private static final int SERVER_POLL_PERIOD_DEFAULT_MS = 2000;
    private static final int SERVER_POLL_PERIOD_SHORT_MS = 1000;
    /**
     * Name of the entry in the other-monitors list that holds positions no kitchen monitor printer
     * takes; it is paired with PrinterID -1.
     */
    public static final String NO_PRINTER = "No Printer";
    /**
     * Null until the first connect and again after shutdown; each method here that reads it,
     * except shutdown, calls connect first.
     */
    KitchenPrinterMonitor workerThread = null;

    public PrinterDriverKitchenMonitor(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * Static feature description for this driver; the meaning of each argument follows
     * PrinterDriverInfo's constructor.
     */
    public static Object getAvailableFeatureHandler() {
        return new PrinterDriverInfo(false, false, false, false,
                false, false, false, false, false, true, true,
                true, true, true, true, false, 2, 2,
                2, 2, 1,
                1, 2, 2);
    }

    @Override
    public void writeData(PrinterConnection printer, ByteArrayMap data, String printJobName, boolean enableAsyncPrinting) {
        connect();

        // The parameter named printJobName carries the markup text to print, as kickoutDrawer
        // shows; empty text queues nothing.
        if (!printJobName.isEmpty()) {
            // The markup is formatted by the shared EpsonFormatHelper for this printer, and the
            // resulting bytes are turned back into a string by Utility.decompressString.
            byte[] dataBytes = getFormatHelper().format(printer, printJobName).toByteArray();
            // Each job gets a fresh random UUID. Its receipt JSON is empty when the data map is
            // null, as for a drawer kick.
            final PrintJobData job = new PrintJobData(UUID.randomUUID().toString(), Utility.decompressString(dataBytes, false), ((Printer2) printer).name, buildReceiptJSON(data, printer));
            // enqueue returns false when the queue is full; the job is then dropped and only
            // logged.
            if (!workerThread.enqueue(job)) {
                AppLogger.wtf("PrinterDriverKitchenMonitor.writeData: Could not add print job to queue, queue full.");
            }
        }
    }


    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
        // The probe also restarts the worker if it has ended.
        connect();
        // Add an empty print job to check the connection, but only if the queue is empty
        final PrintJobData job = new PrintJobData(UUID.randomUUID().toString(), "", ((Printer2) printer).name, null);
        // Probe jobs have empty text and no receipt JSON. The check and the add both happen under
        // the worker's lock, so no other thread holding that lock can change the queue in between.
        // A non-empty queue counts as success, and nothing is added.
        boolean enqueued;
        synchronized (workerThread.lock) {
            if (workerThread.queue.isEmpty()) {
                enqueued = workerThread.enqueue(job);
            } else {
                enqueued = true;
            }
        }
        if (!enqueued) {
            AppLogger.wtf("PrinterDriverKitchenMonitor.checkDeviceStatus: Could not add print job to queue, queue full.");
        }
    }

    @Override
    public Message2 getDeviceStatus() {
        connect();
        // Copies the worker's latest status into the inherited deviceStatus field, so later reads
        // of that field match what was returned.
        deviceStatus = workerThread.status.get();
        return deviceStatus;
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        connect();
        // Returns the flag last stored by the worker; this method sends nothing to the device.
        return workerThread.drawerOpen.get();
    }

    @Override
    public void kickoutDrawer(PrinterConnection printer) {
        connect();
        // The drawer kick goes through the normal queue as the markup tag "<kickdrawer>" with a
        // null data map, so its job carries an empty receipt JSON.
        writeData(printer, null, "<kickdrawer>", false);
    }

    /**
     * Builds this printer's own position list. A position is kept only if its product prints
     * vouchers, it is not canceled (position or receipt) unless the printer prints cancellations,
     * its product group is in the printer's group list (an empty list allows all), and its texts
     * pass the printer's keyword filter.
     */
    private static JSONArray getReceiptPositionJSONArray(Printer2 printer, Receipt receipt) {
        JSONArray jsonArray = new JSONArray();
        // Tax mode 1 and 2 pick their configured alternative labels; any other mode uses an empty
        // label for the keyword check.
        String taxAlternativeLabel = (receipt.taxMode == 1) ? SettingKey.TAX_ALTERNATIVE_LABEL1.getValue() :
                ((receipt.taxMode == 2) ? SettingKey.TAX_ALTERNATIVE_LABEL2.getValue() : "");
        ArrayList<Long> productGroupIds = printer.getVoucherProductGroupIds();

        ArrayList<ReceiptPosition> allReceiptPositions = receipt.getPositions();
        // Sorting happens before filtering, so the JSON array keeps the printer's voucher sort
        // order.
        Collections.sort(allReceiptPositions, printer.voucherPrintSorting.getSortedComparator(printer));
        for (ReceiptPosition position : allReceiptPositions) {
            final long productId = position.productId;
            final ProductType tmpProductType = position.productType;
            final long productGroupId = position.productGroupId;
            Product product = Product.getById(productId);

            if (!product.printVoucher) {
                continue;
            }
            if ((position.status == ReceiptStatus.CANCELED || receipt.status == ReceiptStatus.CANCELED) &&
                    !printer.voucherCancelationPrintEnabled) {
                continue;
            }
            if (!productGroupIds.isEmpty() && !productGroupIds.contains(productGroupId)) {
                continue;
            }
            if (!PrintForm_Voucher.textFitsToPrinterKeywords(printer, position.getPosTextShort(), position.getMemoText(), taxAlternativeLabel,
                    Customer.getById(receipt.customerId).getLabel(), receipt.getCashboxName(), receipt.receiptOrigin)) {
                continue;
            }
            JSONObject jsonObject = new JSONObject();
            AppUtils.putString(jsonObject, "AccountName", SettingKey.SERVICE_ACCOUNT_NAME.getValue());
            AppUtils.putLong(jsonObject, "ReceiptID", receipt.receiptId);
            AppUtils.putLong(jsonObject, "ReceiptPosID", position.receiptPosId);
            AppUtils.putObject(jsonObject, "ChangedDateTimeUTC", receipt.getChangedDateTime());
            AppUtils.putLong(jsonObject, "ProductID", position.productId);
            AppUtils.putObject(jsonObject, "Quantity", position.quantity);
            // Amounts and quantities are sent as strings rounded to six decimals; the tax
            // percentage uses two decimals in locale format.
            AppUtils.putString(jsonObject, "SalesPricePerUnit", Utility.formatRounded(position.getSalesPriceGross(), 6, Utility.sixDecimalFormat));
            AppUtils.putString(jsonObject, "DepositPricePerUnit", Utility.formatRounded(position.getDepositPriceGross(), 6, Utility.sixDecimalFormat));
            AppUtils.putString(jsonObject, "VoucherPrintedQuantity", Utility.formatRounded(position.voucherPrintedQuantity, 6, Utility.sixDecimalFormat));
            AppUtils.putString(jsonObject, "DepositVoucherPrintedQuantity", Utility.formatRounded(position.depositVoucherPrintedQuantity, 6, Utility.sixDecimalFormat));
            AppUtils.putString(jsonObject, "TaxPercentage", Utility.formatRounded(position.taxPercentage, 2, Utility.twoDecimalFormatLocale));
            AppUtils.putLong(jsonObject, "PosType", position.posType);
            AppUtils.putLong(jsonObject, "SortIndex", position.sortIndex);
            AppUtils.putLong(jsonObject, "ProductGroupID", productGroupId);
            AppUtils.putString(jsonObject, "PosTextShort", position.getPosTextShort());
            AppUtils.putObject(jsonObject, "Status", position.status);
            AppUtils.putLong(jsonObject, "ChangedUserID", position.changedUserId);
            AppUtils.putString(jsonObject, "QuantityUnit", position.getQuantityUnit());
            AppUtils.putString(jsonObject, "MemoText", position.getMemoText());
            AppUtils.putObject(jsonObject, "ProductType", tmpProductType);
            AppUtils.putLong(jsonObject, "ProductTypeID", tmpProductType.code);
            AppUtils.putLong(jsonObject, "BalanceID", position.balanceId);
            // Booleans are encoded as "-1" for true and "0" for false.
            AppUtils.putString(jsonObject, "ManualPrice", position.manualPrice ? "-1" : "0");
            AppUtils.putLong(jsonObject, "PriceLevel", position.priceLevel);
            AppUtils.putJsonObject(jsonObject, "ContextData", position.getContextJson());

            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Builds the ReceiptPositionsOtherMonitors array. It has one entry for each active kitchen
     * monitor printer other than the given one, listing the positions that printer would show, and
     * a final NO_PRINTER entry. For example, take position A in group 1 and B in group 2, with
     * this printer taking group 1 and another monitor Q taking group 2. The result is Q with [B],
     * then NO_PRINTER with []. A appears nowhere because it matched this printer.
     */
    private static JSONArray getPrintedReceiptPositionsPerKitchenmonitorPrinter(Receipt receipt, Printer2 printer) {
        JSONArray jsonArray = new JSONArray();

        try {
            String taxAlternativeLabel = (receipt.taxMode == 1) ? SettingKey.TAX_ALTERNATIVE_LABEL1.getValue() :
                    ((receipt.taxMode == 2) ? SettingKey.TAX_ALTERNATIVE_LABEL2.getValue() : "");
            // The same filter rules as in getReceiptPositionJSONArray apply to each printer, but
            // positions are not sorted here.
            ArrayList<ReceiptPosition> allReceiptPositions = receipt.getPositions();
            // positions that fit to no kitchen monitor printer remain in this list
            ArrayList<ReceiptPosition> nonFilteredReceiptPositions = receipt.getPositions();
            List<Printer2> kitchenmonitorPrinters = Printer2.listActivePrinters();
            // Each kitchen monitor printer is checked with its own group list and keyword filter;
            // equals decides which one is the given printer.
            for (Printer2 currentPrinter : kitchenmonitorPrinters) {

                // check if current iteration printer is a kitchenmonitor printer
                // only process it if it is of kitchenmonitor printer
                if (currentPrinter.getDriverType() != PrinterDriverType.KITCHEN_MONITOR) {
                    continue;
                }
                // create new JSON object for current iteration printer
                JSONObject kitchenmonitorPrinterJSON = new JSONObject();
                AppUtils.putString(kitchenmonitorPrinterJSON, "PrinterName", currentPrinter.name);
                AppUtils.putLong(kitchenmonitorPrinterJSON, "PrinterID", currentPrinter.id);
                // this array will contain the receipt positions of the receipt that has been filtered for the current iteration printer
                JSONArray printedReceiptPositions = new JSONArray();
                // fill filtering conditions
                ArrayList<Long> currentIterationPrinterProductGroupIDs = currentPrinter.getVoucherProductGroupIds();
                // check for every receipt position if the position fits to the current iteration printer
                for (ReceiptPosition position : allReceiptPositions) {
                    Product product = Product.getById(position.productId);
                    // check if 'do not print' for product is set
                    if (!product.printVoucher) {
                        continue;
                    }
                    // check if printer is for 'position cancelation'
                    if ((position.status == ReceiptStatus.CANCELED || receipt.status == ReceiptStatus.CANCELED)
                            && !currentPrinter.voucherCancelationPrintEnabled) {
                        continue;
                    }
                    // check if printer's product group filter restriction allows the printing
                    if (!currentIterationPrinterProductGroupIDs.isEmpty() && !currentIterationPrinterProductGroupIDs.contains(position.productGroupId)) {
                        continue;
                    }
                    // check if cashbox filter restriction allows the printing
                    if (!PrintForm_Voucher.textFitsToPrinterKeywords(currentPrinter, position.getPosTextShort(), position.getMemoText(),
                            taxAlternativeLabel, Customer.getById(receipt.customerId).getLabel(),
                            receipt.getCashboxName(), receipt.receiptOrigin)) {
                        continue;
                    }
                    // receipt position fits to this printer => remove it from the positions without a printer
                    // and add it to printedReceiptPositions, unless this is the printer being printed on
                    nonFilteredReceiptPositions.remove(position);
                    if (currentPrinter.equals(printer)){
                        continue;
                    }
                    JSONObject positionJSON = new JSONObject();
                    AppUtils.putLong(positionJSON, "PositionID", position.receiptPosId);
                    AppUtils.putString(positionJSON, "PositionName", position.getPosTextShort());
                    AppUtils.putLong(positionJSON, "ProductGroupID", position.productGroupId);
                    AppUtils.putString(positionJSON, "ProductGroupName", ProductGroup.getById(position.productGroupId).text);
                    AppUtils.putLong(positionJSON, "ProductID", position.productId);
                    AppUtils.putString(positionJSON, "VoucherPrintedQuantity", Utility.formatRounded(position.voucherPrintedQuantity, 6, Utility.sixDecimalFormat));
                    AppUtils.putString(positionJSON, "DepositVoucherPrintedQuantity", Utility.formatRounded(position.depositVoucherPrintedQuantity, 6, Utility.sixDecimalFormat));
                    AppUtils.putObject(positionJSON, "Status", position.status);
                    AppUtils.putObject(positionJSON, "Quantity", position.quantity);

                    printedReceiptPositions.put(positionJSON);
                }
                // the printer being printed on is not listed itself
                if (!currentPrinter.equals(printer)) {
                    AppUtils.putObject(kitchenmonitorPrinterJSON, "ReceiptPositions", printedReceiptPositions);
                    jsonArray.put(kitchenmonitorPrinterJSON);
                }
            }

            // create new JSON object for receipt positions that have not been filtered
            JSONObject noPrinterJSON = new JSONObject();
            AppUtils.putString(noPrinterJSON, "PrinterName", NO_PRINTER);
            AppUtils.putLong(noPrinterJSON, "PrinterID", -1L);
            // this array will contain the receipt positions that fit to no kitchen monitor printer
            JSONArray printedReceiptPositions = new JSONArray();
            // Holds every position no kitchen monitor printer took, including those skipped only
            // because their product prints no vouchers; these entries carry no Quantity field.
            for (ReceiptPosition position : nonFilteredReceiptPositions){
                JSONObject positionJSON = new JSONObject();
                AppUtils.putLong(positionJSON, "PositionID", position.receiptPosId);
                AppUtils.putString(positionJSON, "PositionName", position.getPosTextShort());
                AppUtils.putLong(positionJSON, "ProductGroupID", position.productGroupId);
                AppUtils.putString(positionJSON, "ProductGroupName", ProductGroup.getById(position.productGroupId).text);
                AppUtils.putLong(positionJSON, "ProductID", position.productId);
                AppUtils.putString(positionJSON, "VoucherPrintedQuantity", Utility.formatRounded(position.voucherPrintedQuantity, 6, Utility.sixDecimalFormat));
                AppUtils.putString(positionJSON, "DepositVoucherPrintedQuantity", Utility.formatRounded(position.depositVoucherPrintedQuantity, 6, Utility.sixDecimalFormat));
                AppUtils.putObject(positionJSON, "Status", position.status);

                printedReceiptPositions.put(positionJSON);
            }
            AppUtils.putObject(noPrinterJSON, "ReceiptPositions", printedReceiptPositions);
            jsonArray.put(noPrinterJSON);

        } catch (Exception e) {
            // On any failure the array built so far is returned, possibly without the NO_PRINTER
            // entry; the exception itself is not logged.
            AppLogger.warn("PrinterDriverKitchenMonitor.getPrintedReceiptPositionsPerKitchenmonitorPrinter()");
        }
        return jsonArray;
    }


    /**
     * Builds the receipt JSON sent with a job. A null data map, as for probes and drawer kicks, or
     * a map without a receipt yields an empty object. The printer must be a Printer2.
     */
    private static JSONObject buildReceiptJSON(ByteArrayMap data, PrinterConnection printer) {
        JSONObject jsonObject = new JSONObject();
        if (data == null) {
            return jsonObject;
        }
        try {
            final Receipt receipt = (Receipt) data.get(PrintDataKey.OBJECT_RECEIPT);
            if (receipt == null) {
                AppLogger.warn("PrinterDriverKitchenMonitor.buildReceiptJSON: Printed receipt is NULL > can't build JSON!");
                return new JSONObject();
            } else {
                AppLogger.warn("PrinterDriverKitchenMonitor.buildReceiptJSON: build JSON for receiptNr " + receipt.getReceiptNumber());
            }
            AppUtils.putString(jsonObject, "AccountName", SettingKey.SERVICE_ACCOUNT_NAME.getValue());
            // Flags are encoded as the string "-1" for true but the number 0 for false, unlike
            // ManualPrice in the position JSON.
            AppUtils.putObject(jsonObject, "VoucherCopyPrintEnabled", ((Printer2) printer).voucherCopyPrintEnabled ? "-1" : 0);
            AppUtils.putLong(jsonObject, "ReceiptID", receipt.receiptId);
            AppUtils.putObject(jsonObject, "ChangedDateTimeUTC", receipt.getChangedDateTime());
            // Date-times are passed as objects and left to AppUtils.putObject to encode.
            AppUtils.putObject(jsonObject, "ReceiptDateTime", receipt.receiptDateTime);
            AppUtils.putLong(jsonObject, "ReceiptStatusID", receipt.status.code);
            AppUtils.putLong(jsonObject, "CustomerID", receipt.customerId);
            AppUtils.putObject(jsonObject, "ClosingStatus", receipt.closingStatus ? "-1" : 0);
            AppUtils.putString(jsonObject, "ReceiptNumber", receipt.getReceiptNumber());
            AppUtils.putLong(jsonObject, "PosCount", receipt.posCount);
            AppUtils.putString(jsonObject, "AmountSumDeposit", Utility.formatRounded(receipt.amountSumDeposit, 4, Utility.fourDecimalFormat));
            AppUtils.putString(jsonObject, "AmountSumNet", Utility.formatRounded(receipt.amountSumNet, 4, Utility.fourDecimalFormat));
            AppUtils.putString(jsonObject, "AmountSumGross", Utility.formatRounded(receipt.getAmountSumGross(), 4, Utility.fourDecimalFormat));
            AppUtils.putString(jsonObject, "PaymentMethod", receipt.getPaymentMethod(false));
            AppUtils.putString(jsonObject, "AmountGiven", Utility.formatRounded(receipt.getAmountGiven(), 4, Utility.fourDecimalFormat));
            AppUtils.putString(jsonObject, "AmountChange", Utility.formatRounded(receipt.amountChange, 4, Utility.fourDecimalFormat));
            AppUtils.putString(jsonObject, "AmountTip", Utility.formatRounded(receipt.getAmountTip(), 4, Utility.fourDecimalFormat));
            AppUtils.putLong(jsonObject, "TaxMode", receipt.taxMode);
            AppUtils.putLong(jsonObject, "CertificateID", receipt.certificateId);
            AppUtils.putString(jsonObject, "Signature", receipt.getSignature());
            AppUtils.putLong(jsonObject, "ChangedUserID", receipt.changedUserId);
            AppUtils.putString(jsonObject, "CashboxName", receipt.getCashboxName());
            AppUtils.putLong(jsonObject, "SignatureStatus", receipt.signatureStatus);
            AppUtils.putLong(jsonObject, "InvoicePrintedQuantity", receipt.invoicePrintedQuantity);
            AppUtils.putString(jsonObject, "CustomerNumber", receipt.getCustomerNumber());
            AppUtils.putString(jsonObject, "MemoText", receipt.getMemoText());
            AppUtils.putString(jsonObject, "PaymentTransactionData", receipt.getPaymentTransactionData());
            AppUtils.putLong(jsonObject, "ReceiptType", receipt.receiptType);
            AppUtils.putLong(jsonObject, "CashboxID", receipt.cashboxId);
            AppUtils.putString(jsonObject, "ReceiptIDExternal", receipt.getReceiptIdExternal());
            AppUtils.putString(jsonObject, "Remark", receipt.getRemark());
            AppUtils.putString(jsonObject, "ReceiptUUID", receipt.receiptUuid);
            AppUtils.putLong(jsonObject, "ReferenceReceiptID", receipt.referenceReceiptId);
            AppUtils.putJsonObject(jsonObject, "ContextData", receipt.getContextData());
            AppUtils.putObject(jsonObject, "CreatedDateTimeUTC", receipt.createdDateTime);
            AppUtils.putString(jsonObject, "ReceiptOrigin", receipt.receiptOrigin);
            AppUtils.putString(jsonObject, "PrinterName", ((Printer2) printer).name);
            AppUtils.putLong(jsonObject, "PrinterID", ((Printer2) printer).id);
            // Customer and user names are looked up by id each time the JSON is built.
            AppUtils.putString(jsonObject, "CustomerName", Customer.getById(receipt.customerId).name);
            AppUtils.putString(jsonObject, "CustomerName2", Customer.getById(receipt.customerId).name2);
            AppUtils.putString(jsonObject, "UserName", User.findById(receipt.changedUserId).getName());
            AppUtils.putString(jsonObject, "VoucherPrintForm", ((Printer2) printer).getEffectiveVoucherPrintForm().name());
            // ReceiptPositions holds this printer's filtered, sorted positions;
            // ReceiptPositionsOtherMonitors holds what the other monitors show.
            AppUtils.putObject(jsonObject, "ReceiptPositions", getReceiptPositionJSONArray((Printer2) printer, receipt));
            AppUtils.putObject(jsonObject, "ReceiptPositionsOtherMonitors", getPrintedReceiptPositionsPerKitchenmonitorPrinter(receipt, (Printer2) printer));
        } catch (Exception e) {
            // A failure leaves the fields added so far in the returned object, and writeData still
            // queues the job with it.
            AppLogger.wtfException("PrinterDriverKitchenMonitor.buildReceiptJSON: failed with: ", e);
        }
        return jsonObject;
    }

    @Override
    public void disconnect() {
        // keep the kitchen monitor connected - ignore this method call
    }

    public FormatHelper getFormatHelper() {
        return EpsonFormatHelper.getInstance();
    }

    private void connect() {
        // A worker that has ended is replaced by a new one for the same device address; a live one
        // is reused.
        if (workerThread != null && workerThread.isAlive()) {
            return;
        }
        workerThread = new KitchenPrinterMonitor(getDeviceAddress());
        // As a daemon thread it does not keep the process from exiting.
        workerThread.setDaemon(true);
        workerThread.setName("PrintServerEscDaemon");
        workerThread.start();
    }

    @Override
    public void shutdown() {
        if (workerThread != null) {
            // running is cleared first. Then the queue is emptied and notifyAll wakes any thread
            // waiting on the lock, and interrupt breaks other blocking waits, so the worker can
            // see the stop flag.
            workerThread.running.set(false);
            int count;
            synchronized (workerThread.lock) {
                count = workerThread.queue.size();
                workerThread.queue.clear();
                workerThread.lock.notifyAll();
            }
            // Logs how many queued jobs were dropped.
            AppLogger.debug("PrinterDriverKitchenMonitor for " + workerThread.address + ": shutdown driver, clear print queue (containing " + count + " waiting requests)");
            workerThread.interrupt();
            // Dropping the reference makes the next connect start a new worker.
            workerThread = null;
        }
    }
}
