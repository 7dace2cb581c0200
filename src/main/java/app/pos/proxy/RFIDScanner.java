package app.pos.proxy;

import android.os.IInterface;

/**
 * Binder interface com.hp.android.jaldaza.IRFIDScanner of the POS control service; the proxy carries its
 * calls, this type only marks them.
 */
public interface RFIDScanner extends IInterface
{
}
