/*
 * HandlerThread owned by a MessengerConnection that publishes its looper into that connection once
 * prepared. run hands work to Executor2 instead of looping directly, so the inherited
 * HandlerThread loop, and with it onLooperPrepared, runs only when runInherited is called.
 */
package app;

import android.os.HandlerThread;
import android.os.Looper;

import app.data.Expirable;
import debug.Describer;
import app.dispatch.SwitchTask;
import executor.Executor2;
import support.types.ObjectUtils;

public final class LooperThread extends HandlerThread implements Expirable {

    public final MessengerConnection owner;

    /**
     * Volatile so isExpired and toString on other threads see a recorded failure.
     */
    public volatile String failure;

    public LooperThread(MessengerConnection bridge) {
        super(bridge.namePrefix);
        owner = bridge;
    }

    @Override
    public final boolean isExpired() {
        // A thread counts as expired once it has failed, died, or reports id -1.
        return failure != null || !isAlive() || getThreadId() == -1;
    }

    @Override
    public final void onLooperPrepared() {
        MessengerConnection bridge = this.owner;
        // Sets bridge.looper, which the looper case of ProducerTask spins on until it is non-null.
        Looper looper = bridge.looper = this.getLooper();
        if(bridge.config.messageLogging) {
            looper.setMessageLogging(bridge.logger::println);
        }
    }

    public static final void runInherited(LooperThread lt) {
        lt.runSuper();
    }

    @Override
    public final void run() {
        MessengerConnection bridge = owner;
        Executor2.execute(bridge, "msg", new SwitchTask(this, bridge, 13));
    }

    @Override
    public final String toString() {
        String name = this.getName();
        MessengerConnection bridge = owner;
        String prefix = bridge.namePrefix;
        // The thread name is shown only when it differs from the connection's prefix.
        return Describer.describeWithArgs(this, new Object[]{MessengerConnection.describeLooper(bridge), ObjectUtils.isEquivalent(name, prefix) ? null : name, failure}, false);
    }

    // Gives static access to the inherited HandlerThread loop.
    private void runSuper() {
        super.run();
    }
}
