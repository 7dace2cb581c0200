package ua;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;

import app.PersistableState;
import app.VersionNumber;
import app.connection.ConfirmCallback;
import app.connection.ConnectionConfig;
import app.dispatch.PaymentClient;
import app.helper.CashboxUtils;
import app.keys.HashedKey;
import app.report2.CashRegisterReportUtils;
import messages.MessageFactory;
import messages.Request;
import messages.RequestFactory;

import java.util.Map;
import java.util.Set;

/**
 * The protocol side of one ClientConnection: the versions it can speak, the version negotiated
 * with the service (the lowest one until the handshake answers), and the encoding of a Request into
 * an Android Message. what carries the message type, arg1 the version (major part in the low 16
 * bits, minor part in the high 16 bits), arg2 the sequence bound (negative when inclusive) and the
 * data bundle each carried bundle under its key's name.
 */
public final class CapabilityRegistry extends MessageFactory {

    public final ConfirmCallback handler;

    public final Set supportedVersions;

    public volatile VersionNumber negotiatedVersion = CashboxUtils.level1;

    public CapabilityRegistry(ConfirmCallback handler, Set supportedVersions) {
        super(configFor(handler), new RequestFactory(supportedVersions));
        this.handler = handler;
        this.supportedVersions = supportedVersions;
    }

    private static ConnectionConfig configFor(ConfirmCallback handler) {
        PaymentClient client = handler.connection.owner.host;
        return new ConnectionConfig(handler.logger, client.config.timeout, client.config.retryLevel);
    }

    @Override
    public Message createMessage(PersistableState state, Messenger replyTo) {
        Request request = (Request) state;
        Message message = Message.obtain(null, CashRegisterReportUtils.combineBytes(request.protocol));
        VersionNumber version = request.version;
        message.arg1 = (version.minorPart << 16) | (version.majorPart & 0xFFFF);
        message.arg2 = request.bound == null ? 0 : (request.bound.inclusive ? ~request.bound.limit : request.bound.limit);
        Bundle data = new Bundle();
        for (Map.Entry<HashedKey, PersistableBundle> entry : request.bundles.entrySet()) {
            data.putParcelable(entry.getKey().name, entry.getValue());
        }
        message.setData(data);
        message.replyTo = replyTo;
        return message;
    }
}
