/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;


public interface IRegisterResultListener extends IInterface {
    void onRegisterResult(String resultJson) throws RemoteException;

    abstract class Stub extends Binder implements IRegisterResultListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
