/*
 * Tests objects by one of many unrelated rules, chosen by the int code fixed when the predicate is
 * built. Each call to test casts its argument to the class that rule expects, so a caller must
 * pass a code together with objects of the matching class, or the cast throws ClassCastException.
 * Codes 0, 1, 2, 26, 27 and 28 are checked first by if statements and codes 3 to 25 by the switch.
 * Any other code falls to the default rule, which treats the argument as a ProductGroup. The code
 * is the only state, so one instance can be reused across filters.
 */
package app.group;

import eu.elnerex.mapi.api.TerminalDiscoveryService;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.DefaultPrivateData;
import eu.elnerex.mapi.opi.de.payment.PrivateDataResponse;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.transfer_objects.Param;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import app.async.ItemStatus;
import app.async.ReceiptStatus;

import app.cashbox.data.Discount;
import app.cashbox.data.Printer2;

import app.daldafen.OpenReceiptsAction;

import app.customer.Customer;

import app.log.Notification2;

import app.product.ProductGroup;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;

import payment.driver.PaymentProvider;

public final class FilterPredicate implements Predicate {

    /**
     * Rule selector read by every call to test; being final, an instance keeps the same rule for
     * its whole life.
     */
    public final int type;

    public FilterPredicate(int i) {
        this.type = i;
    }

    @Override
    public final boolean test(Object obj) {
        int i = this.type;
        if (i == 0) {
            return ((UserGroup) obj).status != ItemStatus.DELETED;
        }
        if (i == 1) {
            return TerminalDiscoveryService.b((ExternalTerminal) obj);
        }
        if (i == 2) {
            return TerminalDiscoveryService.c((ExternalTerminal) obj);
        }
        if (i == 26) {
            return ((Customer) obj).status != ItemStatus.DELETED;
        }
        if (i == 27) {
            // Only a default customer that is not deleted passes; a deleted default customer
            // fails.
            Customer customer = (Customer) obj;
            return customer.defaultCustomer && customer.status != ItemStatus.DELETED;
        }
        if (i == 28) {
            return ((Receipt) obj).getDeviceStatus("req_ui") == 3;
        }
        // Codes 3 to 25 are matched here. Every other value, such as 29 or -1, reaches the default
        // branch.
        switch (i) {
            case 3:
                return ((Optional) obj).isPresent();
            case 4:
                return CardServiceResponse.c((PrivateDataResponse) obj);
            case 5:
                return CardServiceResponse.b((PrivateDataResponse) obj);
            case 6:
                return CardServiceResponse.a((PrivateDataResponse) obj);
            case 7:
                return ServiceResponse.b((DefaultPrivateData) obj);
            case 8:
                return AbstractOpiNlStateMachine.a((Param) obj);
            case 9:
                // Passes only when severity is exactly 40; a higher severity fails.
                return ((Notification2) obj).severity == 40;
            case 10:
                ReceiptPosition receiptPosition = (ReceiptPosition) obj;
                // Keeps positions that are not canceled and have a nonzero tax rate. Because ==
                // treats -0.0 as equal to 0.0, both are excluded.
                return receiptPosition.status != ReceiptStatus.CANCELED && receiptPosition.taxPercentage != 0.0d;
            case 11:
                // Either the invoice or the invoice copy flag is enough; code 13 applies the same
                // test, while code 15 checks only the invoice flag.
                return ((Printer2) obj).invoicePrintEnabled || ((Printer2) obj).invoiceCopyPrintEnabled;
            case 12:
                return ((Receipt) obj).getDeviceStatus("req_ui") == 3;
            case 13:
                return ((Printer2) obj).invoicePrintEnabled || ((Printer2) obj).invoiceCopyPrintEnabled;
            case 14:
                // Any one of the three voucher flags is enough to pass.
                return ((Printer2) obj).voucherPrintEnabled || ((Printer2) obj).voucherCopyPrintEnabled || ((Printer2) obj).depositVoucherPrintEnabled;
            case 15:
                return ((Printer2) obj).invoicePrintEnabled;
            case 16:
                // Matches groups that are hidden, meaning invisible or not in the cashbox, so it
                // works as an exclusion filter.
                return ((ProductGroup) obj).getStatus() == ItemStatus.INVISIBLE || !((ProductGroup) obj).isInCashbox();
            case 17:
                // Matches deleted entries, the reverse of the status checks that exclude DELETED.
                return ((ReceiptPositionDiscount) obj).status == ReceiptStatus.DELETED;
            case 18:
                // Any status other than ACTIVE passes, so both INVISIBLE and DELETED discounts
                // match.
                return ((Discount) obj).status != ItemStatus.ACTIVE;
            case 19:
                return ((OpenReceiptsAction) obj).mode.isAvailable();
            case 20:
                return ((PaymentProvider) obj).driver.isAvailable();
            case 21:
                // Matches map entries whose weakly held value has been collected. The value must
                // be a WeakReference; a null value makes get() throw NullPointerException. Code 22
                // applies the same test.
                return ((WeakReference) ((Map.Entry) obj).getValue()).get() == null;
            case 22:
                return ((WeakReference) ((Map.Entry) obj).getValue()).get() == null;
            case 23:
                return ((Printer2) obj).status != ItemStatus.DELETED;
            case 24:
                return ((Printer2) obj).status != ItemStatus.DELETED;
            case 25:
                // Stricter than codes 23 and 24: an INVISIBLE printer fails here but passes those
                // codes.
                return ((Printer2) obj).status == ItemStatus.ACTIVE;
            default:
                // Reached by every code not handled above; it keeps product groups that are not
                // deleted.
                return ((ProductGroup) obj).status != ItemStatus.DELETED;
        }
    }
}
