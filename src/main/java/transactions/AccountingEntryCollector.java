package transactions;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import accounting.AccountType;
import accounting.AccountingEntry;
import accounting.AccountingRule;
import app.customer.Customer;
import app.helper.DbUtility;
import app.settings3.PaymentMethod;
import app.settings3.PendingTask;
import time.DateTime;

/**
 * Collects the bookings of one or more closing runs for the chart of accounts in use. Entries keep
 * the order they are added in. An entry added with aggregate set is merged into an earlier entry
 * of the same run with the same accounts and text, so such bookings appear once per run with the
 * summed amount.
 *
 * Accounts come from the user's accounting rules where one matches (the rule's account number,
 * and its aggregate flag), otherwise from the AccountType defaults: rules of category 1 decide
 * sales, category 2 payments out and category 3 payment methods.
 */
public final class AccountingEntryCollector {
    public static final int CATEGORY_SALES = 1;
    public static final int CATEGORY_PAYMENT_OUT = 2;
    public static final int CATEGORY_PAYMENT_METHOD = 3;

    public final int chart;
    public final ArrayList<AccountingEntry> entries = new ArrayList<>();

    public AccountingEntryCollector(int chart) {
        this.chart = chart;
    }

    public static AccountingEntryCollector forAccountingSystem(int chart) {
        loadChart(chart);
        return new AccountingEntryCollector(chart);
    }

    public static AccountingEntryCollector forType(int chart) {
        return forAccountingSystem(chart);
    }

    /** Makes chart the one the AccountType defaults are taken from and reloads the configured numbers. */
    public static void loadChart(int chart) {
        AccountType.chart = chart;
        AccountType.loaded = false;
        AccountType.loadAccountNumbers();
    }

    /**
     * The account a payment with method is booked to: the first payment method rule that names
     * the method (or names none) and whose keyword matches origin, else CASH for the cash method
     * and NON_CASH for any other.
     */
    public static int paymentAccountNumber(PaymentMethod method, String origin) {
        for (AccountingRule rule : AccountingRule.getRulesByCategory(CATEGORY_PAYMENT_METHOD)) {
            if (rule.priority <= 0 || rule.matchLevel(origin) == 1) {
                continue;
            }
            if (rule.tags.isEmpty() || containsId(rule.tags, method.getId())) {
                return rule.priority;
            }
        }
        return method == PaymentMethod.CASH ? AccountType.CASH.getAccountNumber() : AccountType.NON_CASH.getAccountNumber();
    }

    public void addEntry(DateTime businessDay, int debitAccount, int creditAccount, double amount, String cashboxName,
            String closingNumber, String text, boolean aggregate, long daldaFenId) {
        if (aggregate) {
            for (int i = 0; i < entries.size(); i++) {
                AccountingEntry entry = entries.get(i);
                if (entry.daldaFenId == daldaFenId && entry.account == debitAccount && entry.contraAccount == creditAccount
                        && entry.bookingText.equals(text)) {
                    entries.set(i, new AccountingEntry(entry.daldaFenId, entry.positionId, entry.dateTime,
                            entry.amount + amount, entry.account, entry.contraAccount, entry.receiptNumber,
                            entry.bookingText, entry.infoContent));
                    return;
                }
            }
        }
        long positionId = 1;
        for (AccountingEntry entry : entries) {
            if (entry.daldaFenId == daldaFenId) {
                positionId++;
            }
        }
        entries.add(new AccountingEntry(daldaFenId, positionId, businessDay, amount, debitAccount, creditAccount,
                closingNumber, text, cashboxName));
    }

    /** A tip is booked from the account of its payment method to the TIP account. */
    public void addTipEntry(DateTime businessDay, String cashboxName, String closingNumber, String paymentMethodName,
            double amount, long daldaFenId, String origin) {
        int debitAccount = paymentAccountNumber(PaymentMethod.findByName(paymentMethodName, false), origin);
        String text = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tip);
        addEntry(businessDay, debitAccount, AccountType.TIP.getAccountNumber(), amount, cashboxName, closingNumber, text,
                true, daldaFenId);
    }

    /**
     * A receipt position's revenue, raised from net to gross, booked from the cash account to the
     * revenue account. The revenue account is the position's accounting reference when that is a
     * number, else the first matching sales rule's account, else the default for the tax rate.
     */
    public void addSalesEntry(DateTime businessDay, String cashboxName, String closingNumber, String accountingReference,
            long customerId, long productId, long productGroupId, String productName, String receiptText,
            double amountNet, double taxPercentage, int chargingType, long daldaFenId, String receiptOrigin) {
        int creditAccount = -1;
        boolean aggregate = true;
        String text = receiptText;
        if (accountingReference != null && accountingReference.trim().matches("\\d+")) {
            creditAccount = Integer.parseInt(accountingReference.trim());
        }
        if (creditAccount <= 0) {
            long customerGroupId = customerId != -1L ? Customer.getById(customerId).groupId : -1L;
            for (AccountingRule rule : AccountingRule.getRulesByCategory(CATEGORY_SALES)) {
                boolean matches = (rule.accounts.isEmpty() || containsId(rule.accounts, productGroupId))
                        && (rule.contacts.isEmpty() || containsId(rule.contacts, productId))
                        && (rule.articles.isEmpty() || containsId(rule.articles, customerGroupId))
                        && (rule.articleGroups.isEmpty() || containsId(rule.articleGroups, customerId))
                        && (rule.amount == null || rule.amount.doubleValue() == taxPercentage)
                        && rule.matchLevel(receiptOrigin) != 1;
                if (matches && rule.priority > 0) {
                    creditAccount = rule.priority;
                    aggregate = rule.invert;
                    if (rule.keyword != null && rule.keyword.length() > 0) {
                        text = text + " " + rule.keyword;
                    }
                    break;
                }
            }
        }
        if (creditAccount <= 0) {
            creditAccount = salesAccountForTax(taxPercentage).getAccountNumber();
        }
        if (!aggregate) {
            text = text + ", " + productName;
        }
        int debitAccount = paymentAccountNumber(PaymentMethod.CASH, receiptOrigin);
        double amountGross = (taxPercentage / 100.0 + 1.0) * amountNet;
        addEntry(businessDay, debitAccount, creditAccount, amountGross, cashboxName, closingNumber, text, aggregate, daldaFenId);
    }

    public static AccountType salesAccountForTax(double taxPercentage) {
        if (taxPercentage == 0.0) {
            return AccountType.SALES_0_PERCENT;
        } else if (taxPercentage == 7.0) {
            return AccountType.SALES_7_PERCENT;
        } else if (taxPercentage == 16.0) {
            return AccountType.SALES_16_PERCENT;
        } else if (taxPercentage == 19.0) {
            return AccountType.SALES_19_PERCENT;
        }
        return AccountType.SALES_OTHER_PERCENT;
    }

    private static boolean containsId(java.util.List<PendingTask> entities, long id) {
        for (PendingTask entity : entities) {
            if (entity != null && entity.getId() == id) {
                return true;
            }
        }
        return false;
    }
}
