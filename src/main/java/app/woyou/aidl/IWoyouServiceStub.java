/*
 * Abstract Binder base for the service interface, defining only DEFAULT_CODE.
 */
package app.woyou.aidl;

import android.os.Binder;

public abstract class IWoyouServiceStub extends Binder implements IWoyouService {
    public static final int DEFAULT_CODE = 0;
}
