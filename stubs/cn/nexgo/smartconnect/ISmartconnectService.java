/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.listener.IInquireResultListener;
import cn.nexgo.smartconnect.listener.IRegisterResultListener;
import cn.nexgo.smartconnect.listener.IStateResultListener;
import cn.nexgo.smartconnect.listener.ITransactionResultListener;

/** The terminal app's binder interface; each request answers through its listener. */
public interface ISmartconnectService extends IInterface {
    String DESCRIPTOR = "cn.nexgo.smartconnect.ISmartconnectService";

    void transactionRegisterV2(String requestJson, IRegisterResultListener listener) throws RemoteException;

    void transactionRequestV2(String requestJson, ITransactionResultListener listener) throws RemoteException;

    void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException;

    void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ISmartconnectService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service when it runs in this process; a remote terminal app can't be reached here. */
        public static ISmartconnectService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISmartconnectService ? (ISmartconnectService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
