/*
 * Sends message code 15 to the owner session's service when it is already bound. Otherwise it
 * checks that the package for the environment's application id is installed, and if so queues a
 * pending request on the shared owner session and starts binding with the owner's message handler.
 */
package app.verify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;

import garnomex.link.PendingRequest;
import garnomex.link.GarnoMexSession;

public final class AppInstallChecker {
    public final GarnoMexSession owner;
    public AppInstallChecker(GarnoMexSession owner) {
        this.owner = owner;
    }

    public final void verifyInstalled(Context context) {
        // The request is built before the branch, but it is only queued on the unbound path.
        PendingRequest pendingRequest = new PendingRequest(owner);
        if (owner.service.bound) {
            owner.service.send(Message.obtain(null, 15));
        } else {
            PackageManager packageManager = context.getPackageManager();
            try {
                packageManager.getPackageInfo(owner.environment.getApplicationId(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package is not installed, the method returns without queuing or binding,
                // so the caller gets no signal.
                return;
            }

            owner.pending.add(pendingRequest);
            owner.service.bind(owner.messageHandler, context);
        }
    }
}
