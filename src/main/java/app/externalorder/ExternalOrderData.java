package app.externalorder;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;

import app.files2.Utility;

import app.ui.helpers.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import enums.BarcodeTypes;

/**
 * Immutable snapshot of the "externalOrder" block of an order's context data. Built by
 * fromContextData, which maps the JSON strings to the int codes stored here.
 */
public final class ExternalOrderData
{
    public final String provider;
    public final String apiKey;
    public final String srcIdInt;
    public final String srcIdExt;

    public final boolean paymentExternal;
    public final double paymentAmountGiven;
    public final double paymentTip;
    public final String paymentMethod;
    public final int paymentMethodType;
    public final boolean paymentAutoConfirm;

    public final boolean timeChangeDisabled;
    public final int orderType;


    /**
     * @param provider        the provider
     * @param apiKey          the apikey
     * @param srcIdInt        the srcidInt
     * @param srcIdExt        the srcidExt
     * @param paymentExternal true, if the payment was made externally
     * @param paymentAmountGiven             the given amount
     * @param paymentTip      the tip
     * @param paymentMethodType the type of payment method
     * @param paymentMethod   the payment info
     * @param paymentAutoConfirm true, if the payment is confirmed automatically
     * @param orderType       the order type
     * @param timeChangeDisabled true, if the time change is disabled
     */
    public ExternalOrderData(
        String provider,
        String apiKey,
        String srcIdInt,
        String srcIdExt,
        boolean paymentExternal,
        double paymentAmountGiven,
        double paymentTip,
        int paymentMethodType,
        String paymentMethod,
        boolean paymentAutoConfirm,
        int orderType,
        boolean timeChangeDisabled
    )
    {
        // The constructor parameters run in a different order from the fields: paymentMethodType
        // comes before paymentMethod, and orderType before timeChangeDisabled. Positional callers
        // must follow the parameter list.
        this.provider = provider;
        this.apiKey = apiKey;
        this.srcIdInt = srcIdInt;
        this.srcIdExt = srcIdExt;
        this.paymentExternal = paymentExternal;
        this.paymentAmountGiven = paymentAmountGiven;
        this.paymentTip = paymentTip;
        this.paymentMethodType = paymentMethodType;
        this.paymentMethod = paymentMethod;
        this.paymentAutoConfirm = paymentAutoConfirm;
        this.orderType = orderType;
        this.timeChangeDisabled = timeChangeDisabled;
    }


    /**
     * Extracts external order data from the given context data.
     * @param contextData the context data, or {@code null}
     * @return the external order data, or {@code null}
     */
    public static ExternalOrderData fromContextData(JSONObject contextData)
    {
        // Check if the context data contains external order data.
        if ((contextData==null) || contextData.isNull("externalOrder"))
            return(null);

        // "provider" and "providerSrcIdInt" are required. A missing key, or "externalOrder" not
        // being an object, throws JSONException, and the whole result becomes null. Every other
        // field falls back to a default.
        try
        {
            var context=contextData.getJSONObject("externalOrder");

            // Extract the external order data.
            var provider=context.getString("provider");
            var apiKey=AppUtils.getStringOrDefault(context,"providerApiKey","");
            var srcIdInt=context.getString("providerSrcIdInt");
            var srcIdExt=AppUtils.getStringOrDefault(context,"providerSrcIdExt","");

            var paymentExternal=context.optBoolean("paymentExternal",false);
            var paymentAmountGiven=context.optDouble("paymentAmountGiven",0);
            var paymentTip=context.optDouble("paymentAmountTip",0);
            int paymentMethodType;
            var paymentMethod=AppUtils.getStringOrDefault(context,"paymentMethod","");
            // The match is case-sensitive. Only "CASH" gives 1 and only "CARD" gives 2; a missing
            // value, lower case or anything else gives 3.
            switch (paymentMethod) {
                case "CASH": { paymentMethodType=1; break; }
                case "CARD": { paymentMethodType=2; break; }
                default: { paymentMethodType=3; break; }
            }
            // paymentMethod is reused here. From this point it holds the free-text "paymentInfo",
            // not the CASH/CARD code, so the paymentMethod field never contains that code.
            paymentMethod=AppUtils.getStringOrDefault(context,"paymentInfo","");
            var paymentAutoConfirm=context.optBoolean("paymentAutoConfirm",false);

            context.optBoolean("printVouchers",false);

            int orderType;
            var orderTypeStr=AppUtils.getStringOrDefault(context,"orderType","");
            // The match is case-sensitive. Missing or unknown values map to 1, so orderType is
            // always between 1 and 4.
            switch (orderTypeStr) {
                case "delivery": { orderType=2; break; }
                case "pickup": { orderType=3; break; }
                case "inHouse": { orderType=4; break; }
                default: { orderType=1; break; }
            }

            var timeChangeDisabled=context.optBoolean("timeChangeDisabled",false);

            return new ExternalOrderData(
                provider,apiKey,srcIdInt,srcIdExt,
                paymentExternal,paymentAmountGiven,paymentTip,paymentMethodType,paymentMethod,paymentAutoConfirm,
                orderType,timeChangeDisabled
            );
        }
        catch (JSONException ex)
        {
            // A parse failure is logged and reported as null, the same result as having no
            // external order at all.
            AppLogger.wtfException("ExternalOrderData.fromContextData: failed to parse contextData.",ex);
            return(null);
        }
    }

    /**
     * Creates a string representation of the type of payment.
     * @param ctx the application context, for accessing resources
     * @return the payment type string
     */
    public final String getPaymentMethodTypeLabel(Context ctx)
    {
        // Only type 1 gets the cash label; types 2 and 3 both show the non-cash label.
        var labelResourceId= switch (paymentMethodType) {
            case 1 -> R.string.lbl_paymentMethodCash;
            default -> R.string.lbl_paymentMethodNonCash;
        };
        return ctx.getString(labelResourceId);
    }

    /**
     * Returns a string representation of the expected or given amount.
     * @param ctx the application context, for accessing resources
     * @return the string
     */
    public final String getPaymentAmountText(Context ctx)
    {
        // If no amount is set, return an empty string.
        var amount=paymentAmountGiven;
        // A zero amount yields an empty string rather than a formatted "0". The tip is never part
        // of this text.
        if (Utility.compareDoubles(amount,0.0)!=0)
        {
            var amountText=Utility.formatRounded(amount,2, Utility.currencyFormat);

            // Externally paid orders show the amount as already given; all others show it as the
            // amount expected.
            var template=paymentExternal ?
                ctx.getString(R.string.txt_externalOrderPaymentAmountGiven) :
                ctx.getString(R.string.txt_externalOrderPaymentAmountExpected);

            // String.replace is literal, so "$1" is substituted as plain text and not treated as a
            // regex group.
            return template.replace("$1",amountText);
        }

        return("");
    }

    /**
     * Returns a string representation of the delivery type.
     * @param ctx the application context, for accessing resources
     * @return the string
     */
    public final String getDeliveryTypeLabel(Context ctx)
    {
        return switch (BarcodeTypes.typeOf(orderType)) {
            case 1 -> ctx.getString(R.string.lbl_deliveryTypeDelivery);
            case 2 -> ctx.getString(R.string.lbl_deliveryTypePickup);
            case 3 -> ctx.getString(R.string.lbl_deliveryTypeInHouse);

            default -> "";
        };
    }

    /**
     * Returns a string representation of the payment method.
     * @param ctx the application context, for accessing resources
     * @return the string, or {@code null} if the payment method is not known
     */
    public final String getPaymentMethodLabel(Context ctx)
    {
        final int resourceId;

        // Map the payment info to a label.
        var paymentMethod=this.paymentMethod;
        // First match wins, and matching is by case-insensitive substring on the payment info
        // text. "cashier" must stay above "cash", because every "cashier" also contains "cash" and
        // would otherwise get the cash label.
        if (Utility.containsIgnoreCase(paymentMethod,"paypal")) { resourceId=R.string.lbl_externalOrderPaymentMethodPaypal; }
        else if (Utility.containsIgnoreCase(paymentMethod,"googlewallet")) { resourceId=R.string.lbl_externalOrderPaymentMethodGoogle; }
        else if (Utility.containsIgnoreCase(paymentMethod,"applewallet")) { resourceId=R.string.lbl_externalOrderPaymentMethodApple; }
        else if (Utility.containsIgnoreCase(paymentMethod,"beiAbholung")) { resourceId=R.string.lbl_externalOrderPaymentMethodOnPickup; }
        else if (Utility.containsIgnoreCase(paymentMethod,"beiLieferung")) { resourceId=R.string.lbl_externalOrderPaymentMethodOnDelivery; }
        else if (Utility.containsIgnoreCase(paymentMethod,"waiter")) { resourceId=R.string.lbl_externalOrderPaymentMethodWaiter; }
        else if (Utility.containsIgnoreCase(paymentMethod,"credit")) { resourceId=R.string.lbl_externalOrderPaymentMethodCard; }
        else if (Utility.containsIgnoreCase(paymentMethod,"cashier")) { resourceId=R.string.lbl_externalOrderPaymentMethodFulfillment; }
        else if (Utility.containsIgnoreCase(paymentMethod,"cash")) { resourceId=R.string.lbl_externalOrderPaymentMethodCash; }
        else { return(null); }

        return ctx.getString(resourceId);
    }
}
