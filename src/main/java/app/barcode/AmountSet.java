/*
 * Pairs a main amount Sequence with a list of extra values; equality compares both, while
 * iteration walks only the extras.
 */
package app.barcode;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import rules.Sequence;

public final class AmountSet implements Iterable, KMappedMarker {
    public final Sequence amount;
    public final List extras;

    public AmountSet(Sequence amount, List extras) {
        this.amount = amount;
        this.extras = extras;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AmountSet)) {
            return false;
        }
        AmountSet amountSet = (AmountSet) obj;
        return Intrinsics.areEqual(this.amount, amountSet.amount)
                && Intrinsics.areEqual(this.extras, amountSet.extras);
    }

    @Override
    public int hashCode() {
        // Hashes only the amount. Sets that are equal share an amount, so they also share a hash.
        return this.amount.hashCode();
    }

    @Override // java.lang.Iterable
    public Iterator iterator() {
        // The main amount is not part of the iteration; callers read it from the field.
        return this.extras.iterator();
    }

    @Override
    public String toString() {
        if (this.extras.isEmpty()) {
            return this.amount.toString();
        }
        // With extras the set prints as amount+list, so an amount printing as A with extras [x, y]
        // gives A+[x, y].
        return this.amount + "+" + this.extras;
    }
}
