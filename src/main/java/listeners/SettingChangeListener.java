package listeners;

import app.cashbox.data.Cashbox;
import app.settings3.Action;
import app.settings3.PaymentBookingTemplate;

/**
 * Runs when a setting changes that a cache is built from: kind 1 the cash box name (the list of
 * cash boxes), kind 2 the payment booking templates. The cache is dropped and built again on its
 * next use.
 */
public final class SettingChangeListener implements Action {

    public final int kind;

    public SettingChangeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void perform() {
        switch (kind) {
            case 1:
                Cashbox.clearCache();
                return;
            case 2:
                synchronized (PaymentBookingTemplate.lock) {
                    PaymentBookingTemplate.templates.clear();
                    PaymentBookingTemplate.loaded = false;
                }
                return;
            default:
                return;
        }
    }
}
