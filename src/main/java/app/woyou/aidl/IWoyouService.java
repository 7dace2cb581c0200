package app.woyou.aidl;

import android.os.IInterface;

/**
 * The binder interface of the Sunmi device service ("woyou.aidlservice.jiuiv5.IWoyouService")
 * that drives the built-in customer display. IWoyouServiceProxy makes its calls.
 */
public interface IWoyouService extends IInterface {
}
