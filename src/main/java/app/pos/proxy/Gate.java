package app.pos.proxy;

import android.os.IInterface;

/**
 * Marker binder interface with no methods; an implementor supplies only asBinder.
 */
public interface Gate extends IInterface
{
}
