/*
 * Builds a template from groups by giving each group a selector. That selector is the first one
 * found inside the group, removed from where it sat, or else the one in effect from earlier
 * groups, starting from DEFAULT. The selector is pushed to the front of the group's items, and
 * properties named BLOCK in that group get the selector's name appended. The groups passed in are
 * changed in place, and groups passed in again are processed again. Equality and hashing cover
 * width, locale and groups only.
 */
package rules;

import app.barcode.CurrencyStyle;
import base.LazyMode;
import base.LazyValue;
import collections.CollectionUtils;
import collections.ListUtil;
import app.receipt.layout.LazyInitializers;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import support.markers.ClientSubscriber;
import text.Regions;
import support.types.ObjectUtils;
import app.ui.helpers.AppUtils;

/**
 * A template: an ordered list of groups, each of which is assigned to a selector.
 */
public final class Template implements Iterable<Group>, ClientSubscriber {

    public static final Template copyWith(Template t,String prefix,String suffix) {
        // Reruns the constructor on groups already processed. Their front selector is found,
        // removed and pushed again, and the ends-with check keeps BLOCK names from gaining a
        // second suffix.
        return new Template(t.groups,t.width, t.delimiter,t.locale,prefix,suffix,t.currencyStyle);
    }

    public static final Selector SELECTOR_S = new Selector("S");

    public static final Selector SELECTOR_A = new Selector("A");

    public static final Selector SELECTOR_B = new Selector("B");

    public static final Object FIRST_SHARED_VALUE = AppUtils.createLazyByMode(LazyMode.NONE, LazyInitializers.FIRST);

    public static final Object SECOND_SHARED_VALUE = AppUtils.createLazyByMode(LazyMode.NONE, LazyInitializers.SECOND);

    public static final Object THIRD_SHARED_VALUE = AppUtils.createLazyByMode(LazyMode.NONE, LazyInitializers.THIRD);

    public static final Object FOURTH_SHARED_VALUE = AppUtils.createLazyByMode(LazyMode.NONE, LazyInitializers.FOURTH);

    public static final Object FIFTH_SHARED_VALUE = AppUtils.createLazyByMode(LazyMode.NONE, LazyInitializers.FIFTH);

    /** The selectors under the names of the receipt sections they stand for. */
    public static final Selector header = SELECTOR_S;

    public static final Selector body = SELECTOR_A;

    public static final Selector footer = SELECTOR_B;

    /** The shared template that the derived receipt templates start from. */
    public static final Object baseTemplate = FIRST_SHARED_VALUE;

    /** The default template, which a template cache starts with: the base template. */
    public static final Object lazyDefault = FIRST_SHARED_VALUE;

    public final Object prefix;

    public final CurrencyStyle currencyStyle;

    public final Object suffix;

    public final Locale locale;

	public final Character delimiter;

    public final int width;

    public final ArrayList groups;

	public final Object lazyMap;

    /** The constructor's arguments under the names the template cache copies them by. */
    public final ArrayList source;
    public final Integer revision;
    public final Character id;
    public final Object parent;
    public final Object extra;
    public final CurrencyStyle changeCount;

    public Template(List<Group> groups, Integer width, Character delimiter, Locale locale, Object prefix, Object suffix, CurrencyStyle currencyStyle) {
		this.delimiter = delimiter;
		this.locale = locale;
        this.prefix = prefix;
        this.suffix = suffix;
		this.currencyStyle = currencyStyle;
		// minimal width is 24
		this.width = width == null || width < 24 ? 24 : width;
		// The current selector carries over into groups that have none of their own.
		Selector seen = new Selector("DEFAULT");
		Map<Selector,Selector> lookup = new LinkedHashMap<>();
		lookup.put(seen,seen);
		LinkedList<Property> todo = new LinkedList<>();
		ArrayList updated = new ArrayList(CollectionUtils.copy(groups));
		for (Group group : groups) {
			Selector selector = findSelector(group, todo);
			if (selector != null) {
				// reuse an already known equal selector instance
				Selector existing = lookup.put(selector,selector);
				seen = existing == null ? selector : existing;
			}
			// push puts the selector at the front, where a later findSelector run meets it first.
			group.items.push(seen);
			if (!todo.isEmpty()) {
				// suffix the collected BLOCK properties with the name of the current selector
				String suffixText = OpiChHelpers.concatStrings("_",seen.name);
				for (Property property : todo) {
					if (!Regions.endsWith(property.name, suffixText)) {
						property.setName(property.name+suffixText);
					}
				}
				// Clearing keeps this group's BLOCK properties from being renamed again for a
				// later group's selector.
				todo.clear();
			}
			updated.add(group);
		}
		this.groups = updated;

        // Each template gets its own lazily built map; toString reports its size.
        this.lazyMap = AppUtils.createLazyByMode(LazyMode.NONE, () -> new LinkedHashMap<>());
        // These fields refer to the same objects as groups, width, delimiter, prefix, suffix and
        // currencyStyle.
        this.source = this.groups;
        this.revision = this.width;
        this.id = delimiter;
        this.parent = prefix;
        this.extra = suffix;
        this.changeCount = currencyStyle;

		LinkedHashSet<Property> properties = new LinkedHashSet<>();
		for (Object o : this.groups) {
			collectProperties((Group) o,properties);
		}
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (Property property : properties) {
			names.add(property.name);
		}
		Collections.unmodifiableSet(names);
    }

    public Template(Group[] groups, Integer width) {
        this(ListUtil.toList(groups),width, null, null,null,null, null);
    }

    /** The lines must be groups. */
    public Template(Line[] lines, Integer width) {
        // Arrays.copyOf into Group[] throws ArrayStoreException if any line isn't a Group.
        this(java.util.Arrays.copyOf(lines, lines.length, Group[].class), width);
    }

    /**
     * Removes selectors from the given sequence (recursively) and returns the first one found.
     * Properties named BLOCK are collected in {@code todo}.
     */
	public static Selector findSelector(Sequence block, LinkedList<Property> todo) {
		Selector selector = null;
		for (Iterator<Annotated> it = block.iterator(); it.hasNext();) {
			Annotated next = it.next();
			Selector sub;
			if (next instanceof Selector) {
				sub = (Selector) next;
				// Removing through the iterator avoids a ConcurrentModificationException from the
				// loop over the LinkedList.
				it.remove();
			} else if (next instanceof Sequence) {
				sub = findSelector((Sequence) next,todo);
			} else {
				if (next instanceof Property && ObjectUtils.equal(((Property) next).name, "BLOCK")) {
					todo.add(((Property) next));
				}
				sub = null;
			}
			// Only the first selector in depth-first order is kept, and later ones are still
			// removed. Example: items [A, (B)] return A and drop both.
			if (sub != null && selector == null) {
				selector = sub;
			}
		}
		return selector;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Template)) {
			return false;
		}
		if (this == other) {
			return true;
		}
		// prefix, suffix, delimiter and currency style take no part in equality.
		return width == ((Template) other).width
			&& ObjectUtils.equal(locale,((Template) other).locale)
			&& ObjectUtils.equal(groups, ((Template) other).groups);
	}

	@Override
	public int hashCode() {
		return Objects.hash(width,locale, groups);
	}

	@Override
	public Iterator<Group> iterator() {
		return groups.iterator();
	}

	/**
	 * Walks nested sequences depth first; the set keeps each equal property once.
	 */
	public static void collectProperties(Sequence block, LinkedHashSet<Property> props) {
		for (Annotated next : block.items) {
			if (next instanceof Property) {
				props.add((Property) next);
			} else if (next instanceof Sequence) {
				collectProperties((Sequence) next,props);
			}
		}
	}

	@Override
	public String toString() {
        Map map = (Map) ((LazyValue) this.lazyMap).getValue();
        return map.size()+"="+groups;
	}
}
