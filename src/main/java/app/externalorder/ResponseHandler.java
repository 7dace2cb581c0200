/*
 * Turns the HTTP result of an asynchronous request into a Message2 and hands it to a consumer.
 * kind, fixed at construction, chooses how the result is read. Kind 0 maps the status code and
 * JSON body of a status update to a success or error message. Kind 1 reports a device logoff as
 * success or warning. MergeportOrderProvider.sendStatusUpdate creates kind 0 handlers, and their
 * consumer may be a LoginResultHandler that chains the next request.
 */
package app.externalorder;

import com.pepperm.cashbox.demo.R;

import app.files2.Message2;

import app.log.AppLogger;

import app.network.ResponseListener;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseHandler implements ResponseListener
{
    public final int kind; // 0=order status update, 1=device logoff
    /**
     * Kind 0 calls this consumer without a null check, so it must be non-null there. Kind 1 skips
     * reporting when it is null.
     */
    public final Consumer callback;

    /**
     * sendStatusUpdate passes kind 0. The consumer comes first and the kind second.
     */
    public ResponseHandler(Consumer responseHandler, int kind) {
        this.kind=kind;

        this.callback=responseHandler;
    }


    /**
     * The result is driven by httpResponseCode and the body responseText. httpResponseText is used
     * only for 401/403 and for the logoff warning.
     */
    @Override public void onResponse(int httpResponseCode, String httpResponseText, String responseText)
    {
        switch (kind) {
            //----------------------------------------------------
            // Order status update
            //----------------------------------------------------
            case 0: {
                Message2 message;

                // Check the result of the request and return an appropriate response.
                if (httpResponseCode==200)
                {
                    // The response contains a success message, which is logged.
                    try
                    {
                        // A 200 body must be a JSON object with a string "success". Otherwise
                        // getString throws, and the request is reported as an internal error even
                        // though the server accepted it.
                        var successMessage=new JSONObject(responseText).getString("success");
                        AppLogger.warn("ExternalOrderProvider_Mergeport.updateOrderStatus: request finished successfully with message '"+successMessage+"'.");
                        // Success hands over the shared Message2.frozenInstance instead of
                        // creating a new message.
                        message=Message2.frozenInstance;
                    }
                    catch (JSONException ex)
                    {
                        AppLogger.wtfException("ExternalOrderProvider_Mergeport.updateOrderStatus: error parsing response with message '"+responseText+"'.",ex);
                        message=Message2.newError();
                        message.setResource(R.string.txt_internalError);
                    }
                }
                else
                {
                    try
                    {
                        // Every non-200 branch below ends with an error message. Only the 400
                        // branch parses the body, so it is the only one that can reach the catch.
                        if (httpResponseCode==400)
                        {
                            // The request was rejected. The "status change not allowed" error gets its own message.
                            var errorMessage=new JSONObject(responseText).getJSONObject("error").getString("message");
                            AppLogger.wtf("ExternalOrderProvider_Mergeport.updateOrderStatus: request failed with status "+httpResponseCode+" and message '"+errorMessage+"'.");

                            // This is an exact, case-sensitive match on the server text, and any
                            // other wording is shown as it is. For example, the body
                            // {"error":{"message":"Bad state"}} gives an error with the text Bad
                            // state.
                            if ("The requested status change is not allowed.".equals(errorMessage)) {
                                message=Message2.newError();
                                message.setResource(R.string.txt_externalOrderConfirmInvalidStatus);
                            }
                            else {
                                message=Message2.newError();
                                message.setText(errorMessage);
                            }
                        }
                        else if ((httpResponseCode==401) || (httpResponseCode==403))
                        {
                            // Not authorized: log an error and show the HTTP response text to the user.
                            AppLogger.wtf("ExternalOrderProvider_Mergeport.updateOrderStatus: request failed with status "+httpResponseCode+".");
                            message=Message2.newError();
                            // For 401 and 403 the body is not parsed, and the user sees the HTTP
                            // status text.
                            message.setText(httpResponseText);
                        }
                        else
                        {
                            // Any other code, such as 500, gets the generic internal-error
                            // resource, and the body appears only in the log.
                            AppLogger.wtf("ExternalOrderProvider_Mergeport.updateOrderStatus: unknown error with status "+httpResponseCode+" and message '"+responseText+"'.");
                            message=Message2.newError();
                            message.setResource(R.string.txt_internalError);
                        }
                    }
                    catch (JSONException ex)
                    {
                        // A 400 body that is not JSON, or that lacks error.message, ends here.
                        AppLogger.wtfException("ExternalOrderProvider_Mergeport.updateOrderStatus: error parsing response with message '"+responseText+"'.",ex);
                        message=Message2.newError();
                        message.setResource(R.string.txt_internalError);
                    }
                }

                // Each response of kind 0 delivers exactly one message.
                this.callback.accept(message);
                break;
            }
            //----------------------------------------------------
            // Device logoff
            //----------------------------------------------------
            case 1: {
                boolean success;

                // Report the result to the caller.
                final var another_responseHandler=callback;
                // Only 200 counts as success, so any other code, including other 2xx codes, is
                // treated as a failed logoff.
                if (httpResponseCode==200)
                {
                    AppLogger.warn("Procedure_ServiceAccountManagement.logoffDevice: logoff successful.");
                    success=true;
                }
                else
                {
                    AppLogger.error("Procedure_ServiceAccountManagement.logoffDevice: logoff failed, "+httpResponseCode+" "+httpResponseText);
                    success=false;
                }

                // With no consumer, the logoff result is only logged.
                if (another_responseHandler!=null)
                {
                    Message2 response;
                    if (success) { response=Message2.frozenInstance; }
                    else {
                        // A failed logoff is a warning, not an error. Its text joins the code and
                        // the status text, so 503 with Service Unavailable reads "503 Service
                        // Unavailable".
                        response=Message2.newWarning();
                        response.setText(httpResponseCode+" "+httpResponseText);
                    }

                    another_responseHandler.accept(response);
                }
                break;
            }
        }
    }
}
