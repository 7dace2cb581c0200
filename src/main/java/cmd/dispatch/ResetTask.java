/*
 * Runs one reset or reload step, picked by the kind fixed at construction. Kinds 2 and 5 empty a
 * static cache and clear its loaded flag. Kind 4 clears two Command2 flags and refreshes. Kind 1
 * drops cashbox matches across the user, customer, product and time-record caches. Kinds 0 and 3,
 * and every other value, each make one init or load call. The lists cleared directly are cleared
 * inside a synchronized block on their own class's lock.
 */
package cmd.dispatch;

import app.cashbox.dialog.Command2;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.group.BiActionConsumer;
import app.group.TimeRecordTask;
import app.group.User;
import app.group.UserGroup;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.PriceLevel;
import app.product.Product;
import app.product.ProductGroup;
import app.settings3.Action;
import app.settings3.PaymentBookingTemplate;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;

public final class ResetTask implements Action {
    /**
     * Selects the branch in perform. Any value other than 0 to 5, negatives included, loads price
     * levels.
     */
    public final int kind;

    public ResetTask(int kind) {
        this.kind = kind;
    }

    /**
     * Empties the payment booking templates and marks them not loaded under one lock. Code
     * synchronized on that lock therefore never sees an empty list that is still marked loaded.
     */
    private final void clearSearchIndex() {
        synchronized (PaymentBookingTemplate.lock) {
            PaymentBookingTemplate.templates.clear();
            PaymentBookingTemplate.loaded = false;
        }
    }

    /**
     * Same pattern for the payment method list and its lock.
     */
    private final void clearHistory() {
        synchronized (PaymentMethod.LOCK) {
            PaymentMethod.allMethods.clear();
            PaymentMethod.loaded = false;
        }
    }

    @Override
    public final void perform() {
        switch (this.kind) {
            case 0:
                CashboxUtils.initCountrySettings();
                return;
            case 1:
                // Each user's cashboxMatch is nulled while holding User.lock, so other holders of
                // that lock cannot change the list mid-loop.
                synchronized (User.lock) {
                    for (User user : (java.util.List<User>) User.users) {
                        user.cashboxMatch = null;
                    }
                }
                synchronized (UserGroup.LOCK) {
                    UserGroup.cache.forEach(new BiActionConsumer(0));
                }
                synchronized (Customer.cacheLock) {
                    Customer.cache.forEach(new BiActionConsumer(6));
                }
                synchronized (CustomerGroup.LOCK) {
                    for (CustomerGroup customerGroup : (java.util.List<CustomerGroup>) CustomerGroup.cache) {
                        customerGroup.cashboxMatch = null;
                    }
                }
                // These three calls run outside any lock taken here.
                Product.applyToCache();
                ProductGroup.applyToAll();
                TimeRecordTask.resetCashboxCache();
                return;
            case 2:
                clearSearchIndex();
                return;
            case 3:
                DbUtility.loadStringOverrides(SettingKey.TEXT_STRINGS.getValue());
                return;
            case 4:
                AppLogger.warn("CommandEnum.valueChangedListener...");
                Command2.valueChanged = false;
                Command2.changed = false;
                Command2.refresh();
                AppLogger.warn("CommandEnum.valueChangedListener...done");
                return;
            case 5:
                clearHistory();
                return;
            default:
                PriceLevel.load();
                return;
        }
    }

}
