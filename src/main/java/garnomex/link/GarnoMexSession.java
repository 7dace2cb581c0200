/*
 * Ties a terminal service client to a queue of pending requests. The constructor binds the client
 * with a MultiListener as its callback. Each call to sendNextMessage takes the oldest request and
 * sends a message with code 15 through that request's session client. It then posts an ActionTask
 * for this session 500 ms later. An empty queue makes the call a no-op.
 */
package garnomex.link;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calderex.phoneposapi.personalisationapi.data.GarnoMexEnvironment;

import app.selection.DiscountSelectionListener;
import app.activityresult.PermissionResult;
import app.dispatch2.MultiListener;
import app.services.account.ActionTask;

import java.util.LinkedList;

public final class GarnoMexSession implements DiscountSelectionListener
{
    public final LinkedList<PendingRequest> pending = new LinkedList<PendingRequest>();
    public final GarnoMexEnvironment environment;
    public final TerminalServiceClient service;
    public final MultiListener messageHandler = new MultiListener(21, this);

    public GarnoMexSession(GarnoMexEnvironment localGarnoMexEnvironment, TerminalServiceClient localTerminalServiceClient, Context localContext) {
        new Handler();
        this.environment = localGarnoMexEnvironment;
        this.service = localTerminalServiceClient;

        // The client keeps messageHandler as its callback only if it was not bound already.
        localTerminalServiceClient.bind(this.messageHandler, localContext);
    }

    @Override
    public final void onResult(Object paramObject)
    {
        PermissionResult localPermissionResult = (PermissionResult)paramObject;
    }

    public final void sendNextMessage()
    {
        if(this.pending.isEmpty())
            return;

        // The queue is first in, first out: poll removes the oldest request.
        PendingRequest localPendingRequest = (PendingRequest)this.pending.poll();
        Message localMessage = Message.obtain(null, 15);
        // The message goes through the client of the request's own session, which need not be this
        // session's client.
        localPendingRequest.session.service.send(localMessage);
        Handler mHandler = new Handler();
        mHandler.postDelayed(new ActionTask(6, this), 500);
    }

}
