/*
 * Orders objects of one of several types, picked once by the kind given to the constructor. Every
 * call casts both arguments to that kind's type, so a list mixing types, or a kind that does not
 * match its elements, fails with a ClassCastException.
 */
package app.handlers;

import app.group.User;
import app.option.Option;
import app.payment.Named;
import app.settings3.SelectableItem;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    /**
     * Selects the comparison: 0 for tax rate, 1 for id, 2 and 3 for name, 4 for byte arrays, and
     * any other value for option id.
     */
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0:
                TaxSummary ts1 = (TaxSummary) o1;
                TaxSummary ts2 = (TaxSummary) o2;
                return Double.compare(ts1.taxRate, ts2.taxRate);
            case 1:
                SelectableItem si1 = (SelectableItem) o1;
                SelectableItem si2 = (SelectableItem) o2;
                int selectionDefault = SelectionButtonWithLabel.defaultSelection;
                return Long.compare(si1.getId(), si2.getId());
            case 2:
                Named c1 = (Named) o1;
                Named c2 = (Named) o2;
                // String.compareTo orders by UTF-16 code unit, so uppercase names sort before
                // lowercase ones.
                return c1.getName().compareTo(c2.getName());
            case 3:
                User u1 = (User) o1;
                User u2 = (User) o2;
                return u1.getName().compareTo(u2.getName());
            case 4:
                byte[] b1 = (byte[]) o1;
                byte[] b2 = (byte[]) o2;
                // Length decides first: a 2-byte array sorts before any 3-byte array, returning -1
                // whatever the contents.
                if (b1.length != b2.length) {
                    return b1.length - b2.length;
                }
                for (int i = 0; i < b1.length; i++) {
                    if (b1[i] != b2[i]) {
                        // Java bytes are signed, so 0x80 (-128) sorts before 0x01.
                        return b1[i] - b2[i];
                    }
                }
                return 0;
            default:
                // Reached for every kind not listed above, including negative values.
                Option o1typed = (Option) o1;
                Option o2typed = (Option) o2;
                return o1typed.id.compareTo(o2typed.id);
        }
    }
}
