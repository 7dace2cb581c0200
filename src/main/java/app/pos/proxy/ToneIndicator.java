package app.pos.proxy;

import android.os.IInterface;

/** The tone indicator device of the POS control service ("com.hp.android.jaldaza.IToneIndicator"). */
public interface ToneIndicator extends IInterface {
}
