package androidx.emoji2.text;

import android.content.Context;

import androidx.appcompat.view.SupportActionModeWrapper;

import java.util.ArrayList;
import java.util.Map;

import app.connection.MessageSupplier;
import app.dispatch.PaymentClient;
import app.externalorder.LoginResultHandler;
import app.files2.Message2;
import app.network.ResponseListener;
import app.payment.AppIdentifier;
import app.payment.Environment2;
import app.receipt.position.ReceiptPositionProcedures;
import app.services.account.AccountCreateResultConsumer;
import base.ClientLifecycle;

import com.brideto.cashbox.view.services.ServiceAccountCreateOrLoginActivity;

/**
 * One class in several roles, chosen by the constructor; i, r, s and t hold what the role needs.
 * <ul>
 * <li>Payment-app lookup (PaymentClient, Environment2): i is the client, r the environment, s lazily
 * maps each server target's fullName to its AppIdentifier, t lazily builds the ComponentFinder
 * over the apps of that environment.</li>
 * <li>Account creation reply (consumer, activity, account name, password hash): a successful reply
 * logs the device into the new account; any other reply is reported to the consumer as an error.</li>
 * </ul>
 */
public final class u_2 implements ResponseListener {

    public final Object i;
    public final Object r;
    public final Object s;
    public final Object t;
    public final ArrayList<androidx.appcompat.view.ActionMode> actionModes = new ArrayList<>();
    public final ArrayList<SupportActionModeWrapper> actionModeWrappers = new ArrayList<>();

    public u_2(PaymentClient client, Environment2 environment) {
        this.i = client;
        this.r = environment;
        this.s = new ClientLifecycle(new MessageSupplier(this, 1), null);
        this.t = new ClientLifecycle(new MessageSupplier(this, 0), null);
    }

    public u_2(AccountCreateResultConsumer consumer, ServiceAccountCreateOrLoginActivity activity, String accountName, String passwordHash) {
        this.i = consumer;
        this.r = activity;
        this.s = accountName;
        this.t = passwordHash;
    }

    /** The server target whose full (package) name is given, or null when none is configured. */
    public final AppIdentifier w(String packageName) {
        return (AppIdentifier) ((Map) ((ClientLifecycle) s).getValue()).get(packageName);
    }

    /** The support wrapper of an action mode, one per mode. */
    public final SupportActionModeWrapper D(androidx.appcompat.view.ActionMode mode) {
        int index = actionModes.indexOf(mode);
        if (index >= 0) {
            return actionModeWrappers.get(index);
        }
        SupportActionModeWrapper wrapper = new SupportActionModeWrapper((Context) r, mode);
        actionModes.add(mode);
        actionModeWrappers.add(wrapper);
        return wrapper;
    }

    @Override
    public void onResponse(int httpStatusCode, String statusMessage, String result) {
        AccountCreateResultConsumer consumer = (AccountCreateResultConsumer) i;
        ServiceAccountCreateOrLoginActivity activity = (ServiceAccountCreateOrLoginActivity) r;
        String accountName = (String) s;
        String passwordHash = (String) t;
        if (httpStatusCode == 200) {
            ReceiptPositionProcedures.loginDevice(activity, accountName, passwordHash,
                    new LoginResultHandler(accountName, passwordHash, accountName, activity, consumer));
            return;
        }
        Message2 message = Message2.newError();
        message.setText(httpStatusCode + " " + statusMessage + ": " + result);
        consumer.accept(message);
    }

    /** The page-ready notice of a web view resource; none of the roles above waits for one. */
    public final void O() {
    }
}
