package app.externalorder;

import android.content.Context;

import app.network.NetworkManager;

import app.report.CommonHelper;

import time.DateTime;

import java.util.function.Consumer;

/**
 * Strategy for reporting order status changes back to the external provider that sent the order.
 */
public interface OrderProvider
{
    /**
     * Replaces messages that cannot be shown out of the box by the translation provided by the {@link Context}.
     * @param ctx the application context, for accessing resources
     * @param msg the message
     * @return the translated message
     */
    String translateMessage(Context ctx, String msg);

    // ------------------------------------------------------------------------

    /**
     * Creates a provider implementation for the given external order.
     * @param extOrder the external order data, or {@code null}
     * @return the provider implementation
     */
    static OrderProvider createProvider(ExternalOrderData extOrder)
    {
        // The provider name is compared ignoring case. A null extOrder, or any other provider,
        // gets the CommonHelper implementation.
        if ((extOrder!=null) && "mergeport".equalsIgnoreCase(extOrder.provider))
        {
            var result=new MergeportOrderProvider();
            // TLS is enabled for the orders host before the provider is handed out, so that
            // requests made through it already use it.
            NetworkManager.getInstance().enableTLS(MergeportOrderProvider.ORDERS_URL.getHost(),null,true);

            return(result);
        }

        return new CommonHelper(12);
    }


    /**
     * Sends the given order status to the API.
     * @param orderId the order id
     * @param extOrder the external order data
     * @param oldStatus the order status before the operation, or {@code null}
     * @param newStatus the order status after the operation, or {@code null}
     * @param timeChange the time change, or {@code null}
     * @param responseHandler the callback for the response
     */
    void updateOrderStatus(String orderId, ExternalOrderData extOrder, OrderStatus oldStatus, OrderStatus newStatus, DateTime timeChange, Consumer responseHandler);
}
