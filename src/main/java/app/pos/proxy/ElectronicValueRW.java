package app.pos.proxy;

import android.os.IInterface;

/**
 * The POS control service's ElectronicValueRW interface (com.hp.android.jaldaza.IElectronicValueRW), local or through a
 * remote binder.
 */
public interface ElectronicValueRW extends IInterface {
}
