/*
 * Lets WebView JavaScript read and change the receipt currently open at the register, and start
 * payment. Every receipt access goes through getCurrentReceipt, which asks the park command for
 * its current receipt. All methods therefore act on whatever receipt is open at the moment of the
 * call, not on one held by the plugin. Creating a receipt and each payment path are delegated to
 * Command2 commands, which the plugin only triggers without handling their outcome. Unknown
 * product or position ids are logged as errors and otherwise ignored, and the script is not told.
 */
package com.brideto.cashbox.model.plugins;

import android.webkit.JavascriptInterface;

import app.cashbox.dialog.Command2;
import app.group.User;
import app.files2.Utility;
import app.log.AppContextHolder;
import app.log.AppLogger;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.ui.helpers.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import plugin.PluginBase;
import plugin.PluginRuntime;

public class PluginApiReceipt extends PluginBase {





    @JavascriptInterface
    public void bookProduct(long productID) {
        AppLogger.warn("PluginApiReceipt.bookProduct");
        Product product = Product.getById(productID);
        // Product.getById marks an unknown id with productId -1. The method then returns without a
        // value, so the script gets no feedback beyond the log.
        if(product.productId == -1) {
            AppLogger.error("PluginApiReceipt.bookProduct: invalid productID " + productID);
            return;
        }
        Receipt currentReceipt = getCurrentReceipt();
        // The product is added to, or merged into, a position on the current receipt under the
        // logged-in user. The same fixed arguments, including 1.0, are passed on every call.
        currentReceipt.createOrMergePositionFromProduct(
                AppContextHolder.instance.getContext(),
                User.currentUser(),
                0,
                product,
                1.0,
                null, null,
                false
        );
    }

    @JavascriptInterface
    public void create() {
        AppLogger.warn("PluginApiReceipt.create");
        // Returns nothing, so a script calls get or getID afterwards to learn which receipt is
        // current.
        Command2.RECEIPT_NEW.command.execute();
    }





    @JavascriptInterface
    public String get() {
        AppLogger.warn("PluginApiReceipt.get");
        Receipt currentReceipt = getCurrentReceipt();
        JSONObject currentReceiptJSON = new JSONObject();
        AppUtils.putLong(currentReceiptJSON, "id", currentReceipt.receiptId);
        AppUtils.putString(currentReceiptJSON,"number", currentReceipt.getReceiptNumber());
        // The date is formatted with the Utility.isoDateTime pattern.
        AppUtils.putString(currentReceiptJSON,"dateTime", Utility.formatDateTimeOrNull(currentReceipt.receiptDateTime, Utility.isoDateTime, false));
        AppUtils.putObject(currentReceiptJSON,"status", currentReceipt.status);
        AppUtils.putLong(currentReceiptJSON, "taxMode", currentReceipt.taxMode );
        AppUtils.putObject(currentReceiptJSON,"amountSumGross", currentReceipt.getAmountSumGross());


        // Positions are serialized in the order getPositions returns them. Each position's id
        // field is the posID that setPosQuantity expects.
        JSONArray receiptPositionListJSON = new JSONArray();
        ArrayList<ReceiptPosition> receiptPositionList = currentReceipt.getPositions();
        for(ReceiptPosition receiptPosition : receiptPositionList) {
            JSONObject receiptPositionJSON = new JSONObject();
            AppUtils.putLong(receiptPositionJSON, "id", receiptPosition.receiptPosId);
            AppUtils.putLong(receiptPositionJSON, "posType", receiptPosition.posType);
            AppUtils.putLong(receiptPositionJSON, "productID", receiptPosition.productId);
            AppUtils.putString(receiptPositionJSON, "posText", receiptPosition.getPosTextShort());
            AppUtils.putString(receiptPositionJSON, "memoText", receiptPosition.getMemoText());
            AppUtils.putObject(receiptPositionJSON, "quantity", receiptPosition.quantity);
            AppUtils.putString(receiptPositionJSON, "quantityUnit", receiptPosition.getQuantityUnit());

            AppUtils.putObject(receiptPositionJSON, "salesPriceGrossPerUnit", receiptPosition.getSalesPriceGross());
            AppUtils.putObject(receiptPositionJSON, "salesPriceGrossTotal", receiptPosition.getSalesTotalGross());

            receiptPositionListJSON.put(receiptPositionJSON);
        }
        AppUtils.putObject(currentReceiptJSON, "positions",receiptPositionListJSON);

        return currentReceiptJSON.toString();
    }


    @JavascriptInterface
    public long getID() {
        AppLogger.warn("PluginApiReceipt.getID");
        return getCurrentReceipt().receiptId;
    }


    @JavascriptInterface
    public void setPosQuantity(long posID, double newQuantity) {
        AppLogger.warn("PluginApiReceipt.setPosQuantity");
        Receipt currentReceipt = getCurrentReceipt();
        // The current receipt's id is passed along with posID. A posID taken from get should
        // therefore be used while the same receipt is still current.
        ReceiptPosition receiptPositionToModify = ReceiptPosition.find(currentReceipt.receiptId, posID, false);
        if(receiptPositionToModify.receiptPosId == -1) {
            AppLogger.error("PluginApiReceipt.setPosQuantity: invalid posID " + posID);
            return;
        }
        // A position that was found can still be invalid. Only a valid one gets the new quantity,
        // stamped with the current user's id before save. Otherwise the change is dropped and
        // logged.
        if(receiptPositionToModify.isValid()) {
            // newQuantity is stored as given, with no range check here, so zero or negative values
            // reach save unchanged.
            receiptPositionToModify.quantity = newQuantity;
            receiptPositionToModify.changedUserId = User.currentUser().userId;
            receiptPositionToModify.save();
        } else {
            AppLogger.wtfTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }


    @JavascriptInterface
    public void setTaxMode(int newTaxMode) {
        AppLogger.warn("PluginApiReceipt.setTaxMode");
        // The mode value is passed straight to the receipt without validation here.
        getCurrentReceipt().setTaxMode(newTaxMode);
    }



    @Override
    public void shutdown() {
        AppLogger.warn("PluginApiReceipt.shutdown");
        super.shutdown();
    }

    @Override
    public void startup(PluginRuntime pluginRuntime) {
        AppLogger.warn("PluginApiReceipt.startup");
        super.startup(pluginRuntime);
    }




    @JavascriptInterface
    public void triggerPayment() {
        AppLogger.warn("PluginApiReceipt.triggerPayment()");
        Command2.RECEIPT_CASH.command.execute();
    }




    @JavascriptInterface
    public void triggerPaymentCash() {
        AppLogger.warn("PluginApiReceipt.triggerPaymentCash");
        // This uses RECEIPT_CASH_DIRECT, a different command from the RECEIPT_CASH that
        // triggerPayment uses.
        Command2.RECEIPT_CASH_DIRECT.command.execute();
    }


    @JavascriptInterface
    public void triggerPaymentCashless(String paymentMethod) {
        AppLogger.warn("PluginApiReceipt.triggerPaymentCashless(paymentMethod)");
        // a blank payment method falls back to the command without parameter
        boolean isNotBlank = false;
        // The loop walks the string by code point and stops at the first non-whitespace one.
        // Character.charCount makes a surrogate pair count as one step. For example, "  card" sets
        // isNotBlank at index 2, while null, "" or " \t" leave it false.
        if (paymentMethod != null) {
            for (int i = 0; i < paymentMethod.length(); ) {
                int c = paymentMethod.codePointAt(i);
                isNotBlank = !Character.isWhitespace(c);
                if(isNotBlank) break;
                i += Character.charCount(c);
            }
        }
        if(isNotBlank) {
            Command2.RECEIPT_CASHLESS_DIRECT.command.executeWith(paymentMethod);
        } else {
            Command2.RECEIPT_CASHLESS_DIRECT.command.execute();
        }
    }









    /**
     * The receipt is fetched from the park command on every call instead of being cached, so each
     * API call sees the receipt open at that moment.
     */
    private Receipt getCurrentReceipt() {
        return Command2.RECEIPT_PARK.command.getCurrentReceipt();
    }


}
