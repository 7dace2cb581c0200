package app.pos.proxy;

import android.os.IInterface;

/**
 * The POS control service's ElectronicJournal interface (com.hp.android.jaldaza.IElectronicJournal), local or through a
 * remote binder.
 */
public interface ElectronicJournal extends IInterface {
}
