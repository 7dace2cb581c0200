/*
 * Creates a receipt from a REST call. It checks the API credentials in the query string, reads
 * data.receipt from the JSON body and rejects an external id that is too long or already used. It
 * then creates the receipt, sets its fields, adds positions, applies the requested status, prints
 * and finishes it. Problems with single positions are collected as messages instead of failing the
 * request, and the reply comes from createSuccessResponse. A body parse error yields 400 and any
 * other exception 500.
 */
package com.brideto.cashbox.model.restapi;

import android.content.Context;

import app.async.ReceiptStatus;
import app.database.DBManager;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import http.HttpRequest;
import http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHandler_receiptCreate extends HttpRequestHandler_receiptAbstract {

    /**
     * Requester name passed to Receipt.create, getDeviceStatus and the print calls, so they all
     * act for the same caller.
     */
    private final static String LOCK_REQUESTER = "HttpRequestHandler_receiptCreate";

    /**
     * Adds each JSON position to the receipt in array order and returns messages for positions
     * that were corrected or failed. A failure in one position is caught and reported with its
     * array index, and the loop goes on with the next position.
     */
    private static JSONArray createReceiptPositions(Context context, User user, JSONArray positionObjects, Receipt receipt, long userId) {
        JSONArray messages = new JSONArray();
        for (int i = 0; i < positionObjects.length(); ++i) {
            try {
                JSONObject positionObject = positionObjects.getJSONObject(i);
                // productID falls back to -1 when absent. Quantity is required, and a missing one
                // throws into the catch below.
                long productId = AppUtils.getLongOrDefault(positionObject, KEY_POSITION_PRODUCT_ID, -1);
                double quantity = positionObject.getDouble(KEY_POSITION_QUANTITY);
                ReceiptPosition receiptPosition = receipt.createPosition(context, user, 0, productId, quantity, null, false);
                // Optional fields are applied only when present and not JSON null; isNull is also
                // true for a missing key.
                if (!positionObject.isNull(KEY_POSITION_QUANTITY_UNIT)) {
                    receiptPosition.setQuantityUnit(AppUtils.getStringOrDefault(positionObject, KEY_POSITION_QUANTITY_UNIT, ""));
                }
                if (!positionObject.isNull(KEY_POSITION_PRICE_NET_PER_UNIT_SALES)) {
                    ReceiptPositionProcedures.setSalesPriceNetPerUnit(receiptPosition, positionObject.getDouble(KEY_POSITION_PRICE_NET_PER_UNIT_SALES));
                }
                if (!positionObject.isNull(KEY_POSITION_PRICE_NET_PER_UNIT_DEPOSIT)) {
                    ReceiptPositionProcedures.setDepositPriceNetPerUnit(receiptPosition, positionObject.getDouble(KEY_POSITION_PRICE_NET_PER_UNIT_DEPOSIT));
                }
                if (!positionObject.isNull(KEY_POSITION_TAX_PERCENTAGE)) {
                    ReceiptPositionProcedures.setTaxPercentage(receiptPosition, positionObject.getDouble(KEY_POSITION_TAX_PERCENTAGE));
                }
                if (!positionObject.isNull(KEY_POSITION_TEXT_POS)) {
                    ReceiptPositionProcedures.setPositionText(receiptPosition, AppUtils.getStringOrDefault(positionObject, KEY_POSITION_TEXT_POS, ""), true);
                }
                if (!positionObject.isNull(KEY_POSITION_TEXT_MEMO)) {
                    ReceiptPositionProcedures.setMemoText(receiptPosition, AppUtils.getStringOrDefault(positionObject, KEY_POSITION_TEXT_MEMO, ""), true);
                }
                ReceiptStatus statusFallback = ReceiptStatus.PAYED_READONLY;
                // The position status code defaults to 3 when absent.
                ReceiptStatus status = ReceiptStatus.fromCode(positionObject.optInt(KEY_POSITION_STATUS, 3));
                // allowed position states by enum ordinal
                switch (status.ordinal()) {
                    case 1:
                    case 2:
                        //set receipt position status
                        ReceiptPositionProcedures.setPositionStatus(receiptPosition, status);
                        break;
                    default:
                        //set default status
                        messages.put(createMessageObject(111, "Status not allowed for position. Using default of PAYED_READONLY.", i, receipt.receiptId, -1));
                        AppLogger.error("HttpRequestHandler_receiptCreate.createReceiptPositions: reject to set receipt position status " + status + ". Fallback to PAYED_READONLY");
                        ReceiptPositionProcedures.setPositionStatus(receiptPosition, statusFallback);
                }
                //set user id
                if (userId != -1) {
                    receiptPosition.snapshot();
                    receiptPosition.changedUserId = userId;
                }
            } catch (Exception e) {
                // Message 500 carries the exception class name and the failing index i, but no
                // position id.
                messages.put(createMessageObject(500, e.getClass().getName(), i, receipt.receiptId, -1));
                AppLogger.wtfException("HttpRequestHandler_receiptCreate.createReceiptPositions: cannot process receipt position with index " + i + ", ignore position.", e);
            }
        }
        return messages;
    }

    /**
     * Handles a request.
     *
     * @param request - the parsed http header portion of the request
     * @param body    - the request body
     * @return the response
     */
    @Override
    public HttpResponse handleRequest(HttpRequest request, String body, boolean isLocalRequest) {
        AppLogger.warn("HttpRequestHandler_receiptCreate.handleRequest");

        // Credentials come from the user and password query parameters and must equal the
        // configured API user and password. A missing parameter gives 401 before the body is read.
        HashMap<String, String> queryParams = Utility.parseQueryString(request.uri.getQuery());
        String user = queryParams.get("user");
        String password = queryParams.get("password");
        if (user == null || password == null
                || !user.equals(SettingKey.API_USER.getValue()) || !password.equals(SettingKey.API_PASSWORD.getValue())) {
            return new HttpResponse(HttpURLConnection.HTTP_UNAUTHORIZED, "Unauthorized", null, null);
        } else {
            // Behandle Beleganlage
            try {
                // The expected body shape is {data: {receipt: {...}}}. A missing level throws
                // JSONException, which is answered below with 400.
                JSONObject receiptObject = new JSONObject(body);
                receiptObject = receiptObject.getJSONObject("data");
                receiptObject = receiptObject.getJSONObject(KEY_RECEIPT);

                // allow unique external id only
                String receiptExternalId = AppUtils.getStringOrDefault(receiptObject, KEY_RECEIPT_ID_EXTERNAL, null);
                if (receiptExternalId != null) {
                    // check not too long
                    if (receiptExternalId.length() > 40) {
                        return new HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, "receiptIDExternal too long.", null, null);
                    }
                    // check at least one non-whitespace character
                    final int length = receiptExternalId.length();
                    boolean hasNonWhitespace = false;
                    for (int offset = 0; offset < length; ) {
                        final int codePoint = receiptExternalId.codePointAt(offset);
                        if (Character.isWhitespace(codePoint) == false) {
                            hasNonWhitespace = true;
                            break;
                        }
                        offset += Character.charCount(codePoint);
                    }
                    // Only ids with a non-whitespace character are checked for uniqueness. A blank
                    // id such as "   " skips the check but is still stored on the receipt below.
                    if (hasNonWhitespace) {
                        // check unique
                        long preexistingReceiptId = Receipt.getIdByExternalId(receiptExternalId);
                        // A result above 0 means another receipt already uses this external id.
                        if (preexistingReceiptId > 0) {
                            return new HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, "receiptIDExternal is not unique.", null, null);
                        }
                    }
                }

                // The receipt is created before positions and status so both can refer to its id.
                Receipt receipt = Receipt.create(0, LOCK_REQUESTER);
                Message2 message;

                // -1 means no userID was sent, and then no changedUserId is written to receipt or
                // positions.
                long userId = -1;

                // Receipt Felder setzen
                if (!receiptObject.isNull(KEY_RECEIPT_CUSTOMER_ID)) {
                    receipt.setCustomerId(AppUtils.getLongOrDefault(receiptObject, KEY_RECEIPT_CUSTOMER_ID, -1));
                }
                if (!receiptObject.isNull(KEY_RECEIPT_CUSTOMER_NUMBER)) {
                    receipt.setCustomerNumber(AppUtils.getStringOrDefault(receiptObject, KEY_RECEIPT_CUSTOMER_NUMBER, ""));
                }
                if (!receiptObject.isNull(KEY_RECEIPT_TEXT_MEMO)) {
                    receipt.setMemoText(AppUtils.getStringOrDefault(receiptObject, KEY_RECEIPT_TEXT_MEMO, ""));
                }

                if (receiptExternalId != null) {
                    receipt.setReceiptIdExternal(receiptExternalId);
                }

                if (!receiptObject.isNull(KEY_RECEIPT_USER_ID)) {
                    userId = AppUtils.getLongOrDefault(receiptObject, KEY_RECEIPT_USER_ID, -1);
                }

                // Positionen anlegen
                JSONArray result = null;
                // Positions are added before the status block, which reads receipt.amountSumGross
                // for the payment amounts.
                if (!receiptObject.isNull(KEY_RECEIPT_POSITIONS_ARRAY)) {
                    JSONArray positionsArray = receiptObject.getJSONArray(KEY_RECEIPT_POSITIONS_ARRAY);
                    Context context = DbUtility.appContext;
                    User currentUser = User.currentUser();

                    result = createReceiptPositions(context, currentUser, positionsArray, receipt, userId);
                } else {
                    // Without positions the messages array stays empty but is still returned.
                    result = new JSONArray();
                }

                // Receipt-Status setzen
                if (!receiptObject.isNull(KEY_RECEIPT_STATUS)) {
                    ReceiptStatus status = ReceiptStatus.fromCode(receiptObject.optInt(KEY_RECEIPT_STATUS, -1));
                    // handled receipt states by enum ordinal
                    switch (status.ordinal()) {
                        case 1:
                            // nothing to set for this status
                            break;
                        case 2:
                            if (!receiptObject.isNull(KEY_RECEIPT_PAYMENT_METHOD)) {
                                receipt.setPaymentMethod(AppUtils.getStringOrDefault(receiptObject, KEY_RECEIPT_PAYMENT_METHOD, ""));
                            }
                            if (!receiptObject.isNull(KEY_RECEIPT_AMOUNT_GIVEN)) {
                                double amountGiven = receiptObject.getDouble(KEY_RECEIPT_AMOUNT_GIVEN);
                                // An amount given below the gross total is raised to the total;
                                // above it, the excess becomes the tip. Example: with a total of
                                // 12.30, given 10 becomes 12.30, and given 15 stays 15 with a tip
                                // of 2.70. Signs are ignored through Math.abs.
                                if (Math.abs(amountGiven) < Math.abs(Utility.roundTo(receipt.amountSumGross, 2))) {
                                    amountGiven = receipt.amountSumGross;
                                    receipt.setAmountGiven(amountGiven);
                                } else {
                                    receipt.setAmountGiven(amountGiven);
                                    if (Math.abs(amountGiven) - Math.abs(Utility.roundTo(receipt.amountSumGross, 2)) > 0) {
                                        receipt.setAmountTip(Math.abs(amountGiven) - Math.abs(Utility.roundTo(receipt.amountSumGross, 2)));
                                    }
                                }
                            } else {
                                // With no amountGiven sent, the receipt counts as paid exactly.
                                receipt.setAmountGiven(receipt.amountSumGross);
                            }
                            // Change is always zero here, because any overpayment was booked as
                            // tip.
                            receipt.setAmountChange(0);
                        // Case 2 also reaches this point by fallthrough. A failed setStatus is
                        // logged, and the request still succeeds.
                        case 3:
                            message = receipt.setStatus(status);
                            if (message.isWarningOrError()) {
                                createMessageObject(500, "Receipt status could not be set: " + message.text, -1, receipt.receiptId, -1);
                                AppLogger.wtf("HttpRequestHandler_receiptCreate.handleRequest: Receipt.setStatus failed for receiptID " + receipt.receiptId + ": " + message.text);
                            }
                            break;
                        default:
                            createMessageObject(500, "Receipt status not allowed. Status was not changed.", -1, receipt.receiptId, -1);
                            AppLogger.error("HttpRequestHandler_receiptCreate.handleRequest: invalid/disallowed receiptStatus " + status.name() + " for receiptID " + receipt.receiptId);
                    }
                }

                //set user id to receipt
                if (userId != -1) {
                    receipt.setChangedUserId(userId);
                }

                // Print vouchers and invoice
                handleVoucherPrint(receiptObject, receipt, LOCK_REQUESTER);

                // Finish receipt
                if ((receipt.getDeviceStatus(LOCK_REQUESTER) == 3)) {
                    receipt.finish();
                }
                DBManager.cleanupCaches();

                // Antwort senden
                return createSuccessResponse(receipt, result);

            } catch (JSONException e) {
                // A parse failure is reported as an empty body when the body holds only
                // whitespace, and otherwise as invalid JSON; both give 400.
                AppLogger.wtfException("HttpRequestHandler_receiptUpdate.handleRequest: exception parsing body.", e);
                for (int offset = 0; offset < body.length(); ) {
                    final int codePoint = body.codePointAt(offset);
                    if (Character.isWhitespace(codePoint) == false) {
                        return new HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Body contains no valid JSON.", null, null);
                    }
                    offset += Character.charCount(codePoint);
                }
                return new HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, "Body can not be empty.", null, null);
            } catch (Exception e) {
                // Any other failure gives 500 with a fixed text.
                AppLogger.wtfException("HttpRequestHandler_receiptUpdate.handleRequest: unexpected exception.", e);
                return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal error.", null, null);
            }
        }
    }
}
