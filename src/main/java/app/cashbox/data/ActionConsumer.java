/*
 * A Consumer whose behavior is fixed by the mode given at construction. Mode 0 shuts down the
 * DeviceDriver it receives, and every mode other than 0 and 1 calls execute on the
 * ReceiptPositionDiscount it receives.
 */
package app.cashbox.data;

import com.brideto.cashbox.view.basicsettings.germany.BasicSettingsGermanyActivity;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.util.function.Consumer;

import app.receipt.ReceiptPositionDiscount;

public final class ActionConsumer implements Consumer
{
    public final int mode;

    public ActionConsumer(int i)
    {
        this.mode = i;
    }

    @Override
    public final void accept(Object object)
    {
        int i = this.mode;
        // The argument must have the type that the mode expects, otherwise the cast throws
        // ClassCastException.
        if (i == 0) {
            ((DeviceDriver)object).shutdown();
            return;
        } else if (i == 1) {
            Boolean bool = (Boolean)object;
            int noResult = BasicSettingsGermanyActivity.NO_RESULT;
            return;
        } else {
            ((ReceiptPositionDiscount)object).execute();
            return;
        }
    }
}
