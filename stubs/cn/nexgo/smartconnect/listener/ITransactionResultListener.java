/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.model.TransactionResultEntity;

public interface ITransactionResultListener extends IInterface {
    void onTransactionResult(TransactionResultEntity result) throws RemoteException;

    void onTransactionV2Result(String resultJson) throws RemoteException;

    abstract class Stub extends Binder implements ITransactionResultListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
