/*
 * Names a selector and splits its terms into TransactionStatus entries and all other terms, each
 * kept in encounter order. Equality covers the name, both sets and the attributes, so equal
 * selectors can be found through a map.
 */
package rules;

import cb.CollectionDefaults;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import app.barcode.TransactionStatus;
import support.types.ObjectUtils;

/**
 * Selects the groups that follow it in a template. Terms of type {@link TransactionStatus}
 * are kept in {@code flags}, all other terms in {@code others}.
 */
public final class Selector extends Annotated {
    public String name;
    public final LinkedHashSet flags;
    public final LinkedHashSet others;
    // the two sets under the names the matching code uses: the statuses and the other (negatable) types
    public final LinkedHashSet statuses;
    /**
     * negations is the same set object as others, and statuses the same as flags.
     */
    public final LinkedHashSet negations;

    public Selector(String name, Attribute2... attrs) {
        // Passes CollectionDefaults.EMPTY as the terms.
        this(name,CollectionDefaults.EMPTY,attrs);
    }

    public Selector(String name, Set<Negatable> types, Attribute2... attrs) {
        super(Arrays.copyOf(attrs, attrs.length));

        // A null name becomes DEFAULT, the name Template gives its starting selector.
        this.name = name == null ? "DEFAULT" : name;

        // Two passes over the terms keep the original order within each set; duplicates collapse
        // by equals.
        LinkedHashSet set = new LinkedHashSet();
        for (Negatable type : types) {
            if (type instanceof TransactionStatus) {
                set.add(type);
            }
        }
        this.flags = set;

        LinkedHashSet otherTypes = new LinkedHashSet();
        for (Negatable type : types) {
            if (!(type instanceof TransactionStatus)) {
                otherTypes.add(type);
            }
        }
        this.others = otherTypes;
        this.statuses = set;
        this.negations = otherTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Selector)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        return ObjectUtils.equal(name, ((Selector) o).name)
                && ObjectUtils.equal(flags, ((Selector) o).flags)
                && ObjectUtils.equal(others, ((Selector) o).others)
                && ObjectUtils.equal(attributes, ((Selector) o).attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, flags, others, attributes);
    }

    @Override
    public String toString() {
        // Examples: name S with no terms prints S; with one status and one other term it prints
        // S+[status]+[other].
        String formatted;
        if (flags.isEmpty()) {
            formatted = others.isEmpty() ? name : name + "+" + others;
        } else {
            formatted = others.isEmpty() ? name + "+" + flags : name + "+" + flags + "+" + others;
        }
        // Attribute keys, not values, are appended.
        return attributes.isEmpty() ? formatted : formatted + "+" + attributes.keySet();
    }
}
