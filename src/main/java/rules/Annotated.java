package rules;

import collect.MathUtil;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An expression that's annotated with attributes.
 */
public abstract class Annotated {
	// attributes keyed by their name, sorted by key
	public final TreeMap attributes;

	public Annotated(Attribute2[] items) {
		TreeMap map = new TreeMap();
		int capacity = MathUtil.mapCapacity(items.length);
		Map byKey = new LinkedHashMap(capacity < 16 ? 16 : capacity);
		for (Attribute2 item : items) {
			// A later attribute with the same key replaces an earlier one, so of two padend
			// entries only the last is kept.
			byKey.put(item.key, item);
		}
		map.putAll(byKey);
		this.attributes = map;
	}
}
