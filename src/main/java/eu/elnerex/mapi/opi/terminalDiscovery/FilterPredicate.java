/*
 * A single Predicate whose test is picked by kind, with target as context. Kind 0, used by the
 * network scan, checks whether the service in target reaches the address item. Kind 1 keeps
 * printers with invoice printing enabled other than the selected one. Kind 2 tests membership in a
 * HashSet. Any other kind keeps discounts whose id is not a key of the position's attributes.
 */
package eu.elnerex.mapi.opi.terminalDiscovery;

import com.brideto.cashbox.view.main.PrinterSelectionActivity;

import java.util.HashSet;
import java.util.function.Predicate;

import app.settings3.SelectableItem;

import app.cashbox.data.Printer2;

import app.receipt.ReceiptPositionDiscount;
import app.receipt.ReceiptPositionParams;

public final class FilterPredicate implements Predicate {
    public FilterPredicate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final boolean test(Object item) {
        boolean matches = false;
        switch (this.kind) {
            case 0:
                return AbstractTerminalDiscoveryService.isReachable((AbstractTerminalDiscoveryService) this.target, (String) item);
            case 1:
                Printer2 selected = (Printer2) this.target;
                Printer2 candidate = (Printer2) item;
                int resultNone = PrinterSelectionActivity.RESULT_NONE;
                if (candidate.invoicePrintEnabled) {
                    // The comparison is by reference, so an equal but distinct Printer2 object
                    // still passes.
                    matches = candidate != selected;
                }

                return matches;
            case 2:
                item = (SelectableItem) item;
                return ((HashSet) this.target).contains(item);
            default:
                ReceiptPositionParams params = (ReceiptPositionParams) this.target;
                ReceiptPositionDiscount discount = (ReceiptPositionDiscount) item;
                return !params.attributes.containsKey(discount.discountId);
        }
    }

    public final int kind;
    public final Object target;
}
