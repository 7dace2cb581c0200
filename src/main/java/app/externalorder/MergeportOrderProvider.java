package app.externalorder;

import dateformat.DateConstants;

import android.content.Context;
import android.net.Uri;

import com.pepperm.cashbox.demo.R;

import app.files2.Utility;

import app.network.NetworkHttpRequest;

import app.network.NetworkManager;

import app.ui.helpers.AppUtils;

import time.DateTime;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MergeportOrderProvider implements OrderProvider
{
    /** The URL to set order status. */
    public static final Uri ORDERS_URL=Uri.parse("https://ordering.mergeport.com/v4/pos/orders/");

    /** The codes used for order states. The codes used by the Cashbox differ. */
    public static final EnumMap<OrderStatus,String> STATUS_CODES = new EnumMap<>(OrderStatus.class);
    /**
     * UNCONFIRMED has no entry, so looking it up yields null.
     */
    static
    {
        STATUS_CODES.put(OrderStatus.CONFIRMED, "acceptedByPOS");
        STATUS_CODES.put(OrderStatus.CANCELED, "canceledByPOS");
        STATUS_CODES.put(OrderStatus.PREPARING, "preparing");
        STATUS_CODES.put(OrderStatus.READY, "ready");
        STATUS_CODES.put(OrderStatus.IN_DELIVERY, "inDelivery");
        STATUS_CODES.put(OrderStatus.DELIVERED, "delivered");
        STATUS_CODES.put(OrderStatus.PICKED_UP, "pickedUp");
    }


    //--------------------------------------------------------------------------------------------
    // Class methods
    //--------------------------------------------------------------------------------------------

    /** Sends the given status update to the API. */
    public static void sendStatusUpdate(String orderId, String apiKey, OrderStatus newStatus,String timeChange, Consumer responseHandler)
    {
        // Build and send the request.
        var headers=new HashMap<String,String>();
        // The API key is sent as the raw Authorization value, with no scheme prefix.
        headers.put("Content-Type","application/json");
        headers.put("Authorization", apiKey);

        JSONObject requestBody=new JSONObject();
        AppUtils.putString(requestBody,"state",STATUS_CODES.get(newStatus)); // this may be null!
        AppUtils.putString(requestBody,"timeChange",timeChange);

        // appendPath encodes the order id as a single path segment, so characters like "/" cannot
        // change the target path.
        var orderUrl=ORDERS_URL.buildUpon().appendPath(orderId).build();

        var request=new NetworkHttpRequest();
        // Kind 0 parses the order-status response format. The PATCH is asynchronous, and
        // responseHandler is called later from the listener.
        request.listener=new ResponseHandler(responseHandler,0);
        request.sendAsyncWithHeaders(orderUrl.toString(),NetworkManager.UTF8_CHARSET,requestBody.toString(),headers,false,"PATCH");
    }


    //--------------------------------------------------------------------------------------------
    // Instance methods
    //--------------------------------------------------------------------------------------------

    @Override public void updateOrderStatus(String orderId, ExternalOrderData extOrder, OrderStatus oldStatus, OrderStatus newStatus, DateTime timeChange, Consumer responseHandler)
    {
        // Format the time change, if present, to send it to the API.
        var dateFormat=DateConstants.DATE_TIME_FORMAT;
        // extOrder must not be null here, because its apiKey is read below.
        var timeChangeStr=Utility.formatDateTimeOrNull(timeChange,dateFormat,false);

        // If the order is still unconfirmed, send CONFIRMED first and
        // then the new status, otherwise just the new status.
        if (oldStatus==OrderStatus.UNCONFIRMED && newStatus!=OrderStatus.CONFIRMED)
        {
            // The chained handler receives the order id in place of a user name, which it passes
            // back into sendStatusUpdate.
            LoginResultHandler loginHandler=new LoginResultHandler(orderId,extOrder,newStatus,timeChangeStr,responseHandler);
            sendStatusUpdate(orderId,extOrder.apiKey,OrderStatus.CONFIRMED,timeChangeStr,loginHandler);
        }
        else
        {
            sendStatusUpdate(orderId,extOrder.apiKey,newStatus,timeChangeStr,responseHandler);
        }
    }

    @Override public String translateMessage(Context ctx, String msg)
    {
        // Only this exact English sentence is replaced; all other text passes through unchanged.
        // msg must not be null.
        return(msg.replace("Order contains alcoholic items.",ctx.getString(R.string.txt_messageAlcoholicItems)));
    }
}
