/*
 * A singleton iterable over the fixed set of reserved receipt field names. The names come back in
 * the order of the source array, and toString prints the same set.
 */
package app.barcode;

import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class ReceiptFields implements Iterable, KMappedMarker {
    public static final ReceiptFields instance = new ReceiptFields();
    /**
     * mapCapacity(42) sizes the set for the 42 array entries so it does not rehash while filling.
     * A repeated entry keeps only its first position.
     */
    public static final LinkedHashSet reservedNames =
            ArraysKt.toCollection(
                    new String[] {
                        "", "", "", "", "", "AMOUNT", "AMOUNT_EXTRA", "AMOUNT_SUBTOTAL",
                        "AMOUNT_SURCHARGE", "", "", "ATERM", "AUTH_RESULT", "AUTH_CODE", "BLOCK",
                        "CARD_NAME", "CARD_SCHEME", "CONTACTLESS_USED", "CURRENCY", "", "DATE",
                        "PARTIAL_PAN", "", "MONETARY_VALUE", "MONETARY_VALUE_EXTRA",
                        "MONETARY_VALUE_SUBTOTAL", "MONETARY_VALUE_SURCHARGE", "PROCESSOR", "",
                        "SEPARATOR", "STAN", "STORE_ADDRESS", "STORE_BRN", "STORE_CITY",
                        "STORE_COUNTRY", "STORE_NAME", "STORE_PHONE", "STORE_ZIP", "", "TERM",
                        "TIME", "TYPE"
                    },
                    new LinkedHashSet(MapsKt.mapCapacity(42)));

    @Override // java.lang.Iterable
    public Iterator iterator() {
        // Iterates the shared static set, so every caller sees the same names in the same order.
        return reservedNames.iterator();
    }

    @Override
    public String toString() {
        return reservedNames.toString();
    }
}
