/*
 * A numbered, named group of items kept in insertion order in a LinkedHashMap, with an optional
 * subtitle and footer. Iteration yields the map's values in that order, and equality and hashing
 * cover all five fields.
 */
package app.barcode;

import java.util.Iterator;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class ItemGroup implements Iterable, KMappedMarker {
    public final String footer;
    public final LinkedHashMap items;
    public final Integer number;
    public final String name;
    public final String subtitle;

    public ItemGroup(
            Integer number, LinkedHashMap items, String name, String subtitle, String footer) {
        this.number = number;
        this.items = items;
        this.name = name;
        this.subtitle = subtitle;
        this.footer = footer;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItemGroup)) {
            return false;
        }
        ItemGroup itemGroup = (ItemGroup) obj;
        // number and items are called directly, so they must be non-null here; name, subtitle and
        // footer go through the null-tolerant comparison.
        return this.number.equals(itemGroup.number)
                && this.items.equals(itemGroup.items)
                && Intrinsics.areEqual(this.name, itemGroup.name)
                && Intrinsics.areEqual(this.subtitle, itemGroup.subtitle)
                && Intrinsics.areEqual(this.footer, itemGroup.footer);
    }

    @Override
    public int hashCode() {
        // Folds number, items and name with the usual 31 multiplier. name is dereferenced, so it
        // must be non-null.
        int hashCode =
                ((((this.number.hashCode() * 31) + this.items.hashCode()) * 31) + this.name.hashCode())
                        * 31;
        String str = this.subtitle;
        // A null subtitle or footer contributes 0 to the hash.
        int hashCode2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.footer;
        return hashCode2 + (str2 != null ? str2.hashCode() : 0);
    }

    @Override // java.lang.Iterable
    public Iterator iterator() {
        // Yields only the map's values, in the order their keys were first inserted; the keys are
        // not exposed.
        return this.items.values().iterator();
    }

    @Override
    public String toString() {
        // Prints as number=name, so group 3 named Drinks prints as 3=Drinks.
        return this.number + "=" + this.name;
    }
}
