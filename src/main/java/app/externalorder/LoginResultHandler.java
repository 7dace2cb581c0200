/*
 * Continues a two-step flow once the first request's result arrives as a Message2. Each of the two
 * constructors sets kind and packs its arguments into the shared fields, whose meaning depends on
 * kind, and accept casts them back. For an order status update, it sends a second status request
 * after the confirm succeeds. For a service account login, it stores or clears the credentials and
 * reports a new message to the callback.
 */
package app.externalorder;

import app.services.account.AccountCreateResultConsumer;

import android.content.Context;

import appcontext.AppContext;

import com.pepperm.cashbox.demo.R;

import app.cashbox.data.ProtocolEntry;

import app.database.DBManager;

import app.files2.Message2;

import app.settings3.EntityType;

import app.settings3.SettingKey;

import app.sync.ServiceSyncManager;

import java.util.function.Consumer;

/**
 * Handles the result of a first request and continues with the follow-up action.
 */
public final class LoginResultHandler implements Consumer<Message2>
{
    public final int kind; // 0=order status update, 1=service account login

    /**
     * In kind 0 this holds the order id, which the second status request uses to address the
     * order.
     */
    public final String username;
    /**
     * In kind 0, payload holds the ExternalOrderData and extra holds the next OrderStatus. In kind
     * 1, payload holds the profile name and extra holds the Context. accept casts them by kind, so
     * the constructor and kind must match.
     */
    public final Object payload, extra;
    /**
     * In kind 0 this carries the formatted time-change string rather than a password, and it is
     * forwarded unchanged to the second request.
     */
    public final String password;
    /**
     * Kind 1 casts this to AccountCreateResultConsumer.
     */
    public final Consumer callback;


    /**
     * MergeportOrderProvider.updateOrderStatus passes this handler as the callback of the
     * CONFIRMED request, so it remembers which status to send next.
     */
    public LoginResultHandler(String username, ExternalOrderData extOrder, OrderStatus newStatus, String timeChange, Consumer responseHandler)
    {
        this.kind=0;

        this.username=username;
        this.payload=extOrder;
        this.extra=newStatus;
        this.password=timeChange;
        this.callback=responseHandler;
    }

    /**
     * ctx is kept so that the success and failure labels can be resolved when the response
     * arrives.
     */
    public LoginResultHandler(String username, String password, String profile, Context ctx, AccountCreateResultConsumer responseHandler)
    {
        this.kind=1;

        this.username=username;
        this.password=password;
        this.payload=profile;
        this.extra=ctx;
        this.callback=responseHandler;
    }


    /**
     * If the first request returned successfully, this call continues with the follow-up action.
     * @param response the message describing the result of the first request
     */
    @Override public void accept(Message2 response)
    {
        // A kind other than 0 or 1 matches no case, so nothing happens and no callback is called.
        switch (kind) {
            //----------------------------------------------------
            // Order status update
            //----------------------------------------------------
            case 0: {
                final var thisParam_final = (ExternalOrderData) this.payload;
                final var newStatus_final = (OrderStatus) this.extra;

                // Only an info response continues the chain. The second request reuses the order's
                // apiKey, the time change and the original callback, so the caller gets only the
                // final result. For example, going from UNCONFIRMED to READY sends CONFIRMED first
                // and then READY here.
                if (response.isInfo()) {
                    var timeChange = this.password;
                    MergeportOrderProvider.sendStatusUpdate(this.username,thisParam_final.apiKey,newStatus_final,timeChange,this.callback);
                }
                else if (this.callback!=null) {
                    // When the confirm fails, the second status is never sent and the caller gets
                    // the first request's message as it is. With no callback, the failure is
                    // dropped.
                    this.callback.accept(response);
                }
                break;
            }
            //----------------------------------------------------
            // Service account login
            //----------------------------------------------------
            case 1: {
                final var profile_final = (String) this.payload;
                final var context_final = (Context) this.extra;
                final var another_callback_final = (AccountCreateResultConsumer) this.callback;

                if (response.isInfo())
                {
                    // Store the service account credentials, log the login, resync and clear the caches.
                    SettingKey.SERVICE_ACCOUNT_NAME.setValue(username,true);
                    SettingKey.SERVICE_ACCOUNT_PASSWD.setValue(password,true);

                    // The protocol entry is built with the application-wide context, while the
                    // message returned below uses the ctx given to the constructor.
                    String messageInitialized=AppContext.getString(AppContext.context,R.string.lbl_login_success)
                        .replace("$1",AppContext.getString(AppContext.context,R.string.lbl_cashbox))+" ("
                        +AppContext.getString(AppContext.context,R.string.lbl_servicesAccountTitle)+" '"+profile_final+"')";
                    ProtocolEntry.log(-1L,"",messageInitialized,EntityType.BASICSETTING);

                    // This runs only after both credentials have been saved above.
                    ServiceSyncManager.resyncEverything(false);
                    DBManager.cleanupCaches();

                    // $1 in the success label is replaced by the username.
                    String messageLogInSuccess=context_final.getString(R.string.lbl_login_success).replace("$1",username);
                    var message=Message2.newInfo();
                    message.setText(messageLogInSuccess);
                    another_callback_final.accept(message);
                }
                else
                {
                    // The service account login has failed. Clear the caches and show an error.
                    SettingKey.SERVICE_ACCOUNT_NAME.setValue("",true);
                    // Both credentials are reset to empty strings, so a failed login also clears
                    // any account that was saved before.
                    SettingKey.SERVICE_ACCOUNT_PASSWD.setValue("",true);
                    DBManager.cleanupCaches();

                    String messageLogInFailure=context_final.getString(R.string.lbl_login_failure);
                    // The server's message text follows the failure label after one space.
                    var msgLogInFailure_append=" "+response.text;
                    var message=Message2.newError();
                    message.setText(messageLogInFailure);
                    message.appendText(msgLogInFailure_append);
                    another_callback_final.accept(message);
                }
                break;
            }
        }
    }
}
