package accounting;

import app.settings3.SettingKey;
import app.startup.ConfigAction;

/**
 * The booking accounts a closing run is exported to. Each account has a default number for the
 * chart of accounts in use (SKR03 or SKR04) and an optional number configured by the user, which
 * is kept in the setting ACCOUNTING_DEFAULT_ACCOUNTS as lines of NAME=number. A number of 0 or
 * less means "not configured", so the default applies.
 */
public enum AccountType {
    CASH(1, "Cash", 1000, 1600),
    NON_CASH(1, "Money in transit", 1360, 1460),
    BALANCE_DIFF(1, "Cash difference", 2700, 4830),
    TIP(1, "Tips", 1590, 1370),
    PAYMENT_IN(2, "Payment in", 1890, 2180),
    PAYMENT_OUT_FINAL(2, "Final payment out", 1800, 2100),
    PAYMENT_OUT_0_PERCENT(2, "Payment out 0 %", 4900, 6300),
    PAYMENT_OUT_7_PERCENT(2, "Payment out 7 %", 3300, 5300),
    PAYMENT_OUT_16_PERCENT(2, "Payment out 16 %", 3400, 5400),
    PAYMENT_OUT_19_PERCENT(2, "Payment out 19 %", 3400, 5400),
    PAYMENT_OUT_OTHER_PERCENT(2, "Payment out other tax", 3200, 5200),
    SALES_0_PERCENT(3, "Revenue 0 %", 8120, 4120),
    SALES_7_PERCENT(3, "Revenue 7 %", 8300, 4300),
    SALES_16_PERCENT(3, "Revenue 16 %", 8400, 4400),
    SALES_19_PERCENT(3, "Revenue 19 %", 8400, 4400),
    SALES_OTHER_PERCENT(3, "Revenue other tax", 8200, 4200);

    /** Reloads the numbers whenever the setting changes. */
    public static final ConfigAction changeListener = new ConfigAction(1);
    public static boolean loaded = false;
    /** The chart the defaults are taken from: 1 none, 2 SKR03, 3 SKR04. */
    public static int chart = 1;

    public final int group;
    public final String label;
    public final int skr03Number;
    public final int skr04Number;
    public int accountNumber = -1;

    static {
        SettingKey.ACCOUNTING_DEFAULT_ACCOUNTS.addListener(changeListener);
    }

    AccountType(int group, String label, int skr03Number, int skr04Number) {
        this.group = group;
        this.label = label;
        this.skr03Number = skr03Number;
        this.skr04Number = skr04Number;
    }

    /** The default for the current chart; without a chart (none) the SKR03 number. */
    public int getDefaultAccountNumber() {
        return chart == 3 ? skr04Number : skr03Number;
    }

    public int getUserConfiguredAccountNumber() {
        if (!loaded) {
            loadAccountNumbers();
        }
        return accountNumber;
    }

    /** The configured number when there is one, otherwise the chart's default. */
    public int getAccountNumber() {
        int configured = getUserConfiguredAccountNumber();
        return configured > 0 ? configured : getDefaultAccountNumber();
    }

    public static synchronized void loadAccountNumbers() {
        if (loaded) {
            return;
        }
        for (AccountType type : values()) {
            type.accountNumber = -1;
        }
        String stored = SettingKey.ACCOUNTING_DEFAULT_ACCOUNTS.getString();
        if (stored != null && stored.length() > 0) {
            for (String line : stored.split("\n")) {
                int separator = line.indexOf('=');
                if (separator <= 0) {
                    continue;
                }
                try {
                    AccountType type = valueOf(line.substring(0, separator).trim());
                    type.accountNumber = Integer.parseInt(line.substring(separator + 1).trim());
                } catch (IllegalArgumentException e) {
                    // an unknown name or a malformed number leaves that account unconfigured
                }
            }
        }
        loaded = true;
    }

    /**
     * Writes the configured numbers back. Nothing is written before they were loaded, so an
     * unloaded state cannot overwrite the stored setting. The listener is detached meanwhile, so
     * saving does not trigger a reload of what was just written.
     */
    public static synchronized void saveAccountNumbers() {
        if (!loaded) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (AccountType type : values()) {
            if (type.accountNumber > 0) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(type.name()).append("=").append(type.accountNumber);
            }
        }
        SettingKey key = SettingKey.ACCOUNTING_DEFAULT_ACCOUNTS;
        key.removeListener(changeListener);
        key.setString(builder.toString(), true);
        key.addListener(changeListener);
    }
}
