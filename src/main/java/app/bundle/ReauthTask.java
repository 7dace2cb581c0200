package app.bundle;

import app.receipt.layout.AuthResponse;

import app.dispatch.AbstractDispatcher;
import app.dispatch.AbstractRequest2;
import app.dispatch.JobRequest;

import jb.s_2;

/**
 * Task that RemoteRequestHandler kind 1 creates for re-authentication. Its listener is a
 * request task (jb.s_2), and it overrides onDiscard.
 */
public final class ReauthTask extends AbstractRequest2 {
    @Override // app.dispatch.AbstractRequest2
    public final void onDiscard(AbstractDispatcher abstractDispatcher, Object obj) {
        AuthResponse response = (AuthResponse) obj;
        ((RemoteRequestRouter) abstractDispatcher).getClass();
        (!(response instanceof AuthResponse) ? null : response).getClass();
        throw null;
    }

    public ReauthTask(Class cls, int i, boolean z, long j, JobRequest jobRequest, s_2 listener) {
        super(cls, i, z, j, jobRequest, listener);
    }
}
