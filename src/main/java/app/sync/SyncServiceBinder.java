/*
 * Binder that hands bound clients the sync service instance given at construction.
 */
package app.sync;

import android.os.Binder;

import com.brideto.cashbox.model.network.ServiceSync_Service;

public final class SyncServiceBinder extends Binder {
    public SyncServiceBinder(final ServiceSync_Service reference) {
        service = reference;
    }

    public final ServiceSync_Service service;
}
