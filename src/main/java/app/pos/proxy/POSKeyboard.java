package app.pos.proxy;

import android.os.IInterface;

/**
 * Binder interface com.hp.android.jaldaza.IPOSKeyboard of the POS control service; the proxy and the stub
 * carry its calls, this type only marks them.
 */
public interface POSKeyboard extends IInterface
{
}
