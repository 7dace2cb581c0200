/*
 * Base for the receipt REST handlers. It defines the JSON field names of request and response
 * bodies and builds the pieces a handler returns. A subclass parses the request, gathers per-item
 * messages from createMessageObject, triggers printing through handleVoucherPrint and wraps
 * receipt and messages with createSuccessResponse. Only handleRequest is left to subclasses.
 */
package com.brideto.cashbox.model.restapi;

import app.async.ReceiptStatus;
import app.files2.Utility;
import app.log.AppLogger;
import app.log.Notification2;
import app.network.NetworkManager;
import app.cashbox.data.Printer2;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import com.brideto.cashbox.model.devices.printer.PrintManager2;

import http.HttpRequest;
import http.HttpResponse;
import http.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequestHandler_receiptAbstract implements RequestHandler {

    /**
     * Field names of the receipt JSON. "memoText" is used at both receipt and position level and
     * is told apart only by nesting.
     */
    public static final String KEY_RECEIPT = "receipt";
    public static final String KEY_RECEIPT_ID = "receiptID";
    public static final String KEY_RECEIPT_USER_ID = "userID";
    public static final String KEY_RECEIPT_CUSTOMER_ID = "customerID";
    public static final String KEY_RECEIPT_CUSTOMER_NUMBER = "customerNumber";
    public static final String KEY_RECEIPT_NUMBER = "receiptNumber";
    public static final String KEY_RECEIPT_DATE_TIME = "receiptDateTime";
    public static final String KEY_RECEIPT_STATUS = "receiptStatus";
    public static final String KEY_RECEIPT_PAYMENT_METHOD = "paymentMethod";
    public static final String KEY_RECEIPT_AMOUNT_GIVEN = "amountGiven";
    public static final String KEY_RECEIPT_TEXT_MEMO = "memoText";
    public static final String KEY_RECEIPT_POSITIONS_ARRAY = "positions";
    public static final String KEY_POSITION_ID = "receiptPosID";
    public static final String KEY_POSITION_PRODUCT_ID = "productID";
    public static final String KEY_POSITION_STATUS = "status";
    public static final String KEY_POSITION_TAX_PERCENTAGE = "taxPercentage";
    public static final String KEY_POSITION_QUANTITY = "quantity";
    public static final String KEY_POSITION_QUANTITY_UNIT = "quantityUnit";
    public static final String KEY_POSITION_PRICE_NET_PER_UNIT_SALES = "salesPriceNetPerUnit";
    public static final String KEY_POSITION_PRICE_NET_PER_UNIT_DEPOSIT = "depositPriceNetPerUnit";
    public static final String KEY_POSITION_TEXT_POS = "posText";
    public static final String KEY_POSITION_TEXT_MEMO = "memoText";
    /**
     * Client-supplied receipt id; it is stored on the receipt and echoed back in the response.
     */
    public static final String KEY_RECEIPT_ID_EXTERNAL = "receiptIDExternal";
    public static final String KEY_MESSAGE_REFERENCE_INDEX = "arrayIndex";
    public static final String KEY_RECEIPT_PRINT_VOUCHERS = "printVouchers";
    public static final String KEY_RECEIPT_PRINT_INVOICE = "printInvoice";

    /**
     * Builds one entry of the messages array. Passing -1 for the array index, receipt id or
     * position id leaves that reference field out, and ids are written as strings. Example: (111,
     * text, 2, 55, -1) yields messageReference {entityType: Receipt, arrayIndex: 2, receiptID:
     * "55"}.
     */
    public static JSONObject createMessageObject(int messageCode, String messageText, int messageReferenceArrayIndex, long messageReferenceReceiptId, long messageReferenceReceiptPosId) {
        JSONObject result = new JSONObject();

        try {
            JSONObject messageReference = new JSONObject();
            messageReference.put("entityType", "Receipt");

            if (messageReferenceArrayIndex != -1) {
                messageReference.put(KEY_MESSAGE_REFERENCE_INDEX, messageReferenceArrayIndex);
            }
            if (messageReferenceReceiptId != -1) {
                messageReference.put(KEY_RECEIPT_ID, Long.toString(messageReferenceReceiptId));
            }
            if (messageReferenceReceiptPosId != -1) {
                messageReference.put(KEY_POSITION_ID, Long.toString(messageReferenceReceiptPosId));
            }

            result.put("messageCode", messageCode);
            result.put("messageText", messageText);
            result.put("messageReference", messageReference);
        } catch (JSONException e) {
        }

        // If a put throws, the object is returned holding only the fields set before the failure.
        return result;
    }

    /**
     * Produces the JSON reply {meta, data: {receipt}}. meta carries the cashbox name, the app
     * label, version fields and the messages array; data.receipt carries the stored receipt
     * fields. Position entries hold only id, product id and status, which is how clients learn the
     * assigned position ids.
     */
    public static HttpResponse createSuccessResponse(Receipt receipt, JSONArray messages) throws JSONException {
        JSONObject meta = new JSONObject();
        meta.put("cashboxName", SettingKey.CASHBOX_NAME.getValue());
        meta.put("appName", Utility.getSoftwareLabel());
        Notification2 notification = LicenseManager.statusNotice;
        meta.put("appVersionName", "4.4.20");
        meta.put("appVersionCode", 40402000);
        meta.put("messages", messages);

        JSONArray positions = new JSONArray();
        for (ReceiptPosition pos : receipt.getPositions()) {
            JSONObject posObject = new JSONObject();
            posObject.put(KEY_POSITION_ID, pos.receiptPosId);
            posObject.put(KEY_POSITION_PRODUCT_ID, pos.productId);
            posObject.put(KEY_POSITION_STATUS, pos.status);
            positions.put(posObject);
        }

        JSONObject receiptObject = new JSONObject();
        receiptObject.put(KEY_RECEIPT_ID, receipt.receiptId);
        receiptObject.put(KEY_RECEIPT_NUMBER, receipt.getReceiptNumber());
        // The date is formatted as an ISO date-time with milliseconds via
        // Utility.isoDateTimeMillis.
        receiptObject.put(KEY_RECEIPT_DATE_TIME, Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.isoDateTimeMillis, false));
        receiptObject.put(KEY_RECEIPT_STATUS, receipt.status);
        receiptObject.put(KEY_RECEIPT_TEXT_MEMO, receipt.getMemoText());
        receiptObject.put(KEY_RECEIPT_ID_EXTERNAL, receipt.getReceiptIdExternal());
        receiptObject.put(KEY_RECEIPT_POSITIONS_ARRAY, positions);

        JSONObject data = new JSONObject();
        data.put(KEY_RECEIPT, receiptObject);

        JSONObject result = new JSONObject();
        result.put("meta", meta);
        result.put("data", data);

        // JSON als ByteArrayOutputStream zurückgeben
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        // The writer only wraps the byte stream. After the flush, try-with-resources closes it and
        // the bytes stay in responseStream for the HttpResponse.
        try (PrintWriter resultWriter = new PrintWriter(responseStream, false)) {
            resultWriter.write(result.toString());
            resultWriter.flush();
        }
        return new HttpResponse(NetworkManager.JSON_CONTENT_TYPE, responseStream);
    }

    /**
     * Both printVouchers and printInvoice default to true when absent, so a client must send false
     * to suppress printing. The invoice is printed only for PAYED_READONLY or CANCELED receipts.
     */
    public static void handleVoucherPrint(JSONObject receiptObject, Receipt receipt, String requester) {
        AppLogger.warn("HttpRequestHandler_receiptAbstract.handleVoucherPrint");
        if (receiptObject.optBoolean(HttpRequestHandler_receiptAbstract.KEY_RECEIPT_PRINT_VOUCHERS, true)) {
            PrintManager2.printVouchers(requester, receipt, false);
        }
        if (receiptObject.optBoolean(HttpRequestHandler_receiptAbstract.KEY_RECEIPT_PRINT_INVOICE, true)
                && (receipt.status == ReceiptStatus.PAYED_READONLY || receipt.status == ReceiptStatus.CANCELED)) {
            ArrayList<Printer2> printers = new ArrayList<>();
            // Only the first active printer with invoice printing enabled is used; the break stops
            // there, and with no such printer the invoice is skipped.
            for (Printer2 printer : Printer2.listActivePrinters()) {
                if (printer.invoicePrintEnabled) {
                    printers.add(printer);
                    break;
                }
            }
            if (printers.size() > 0) {
                PrintManager2.printInvoice(receipt, requester, false, false, printers, false);
            }
        }
    }

    /**
     * Each subclass parses the body itself and returns a complete HttpResponse.
     */
    @Override
    public abstract HttpResponse handleRequest(HttpRequest request, String body, boolean isLocalRequest);
}
