/*
 * Pairs a field name with a flag that picks its value or its name, plus attributes. Equality and
 * hashing cover the name, the flag and the attributes.
 */
package rules;

import text.util.StringUtils;
import java.util.Arrays;
import java.util.Objects;
import text.Regions;
import text.TextUtils2;
import support.types.ObjectUtils;

/**
 * Encapsulates a field and its modifiers (referenced through attributes).
 */
public final class Property extends Annotated {

	public String name;

	public boolean valueMode;

	public Property(String fieldName, boolean valueMode, Attribute2... attrs) {
		super(Arrays.copyOf(attrs, attrs.length));

		// A null field name is stored as the empty string.
		this.name = fieldName == null ? "" : fieldName;

		this.valueMode = valueMode;
	}

	/**
	 * check only renames, through setName.
	 */
	public final void check(String fieldName) {
		setName(fieldName);
	}

	// a leading "FIELD_" (any case) is dropped
	public final void setName(String fieldName) {
		// Six is the length of the prefix, so FIELD_AMOUNT becomes AMOUNT.
		this.name = Regions.startsWith(fieldName, "FIELD_", true) ? TextUtils2.substringFrom(6, fieldName) : fieldName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Property)) {
			return false;
		}
		if (o == this) {
			return true;
		}
		return valueMode == ((Property) o).valueMode
			&& ObjectUtils.equal(name, ((Property) o).name)
			&& ObjectUtils.equal(attributes, ((Property) o).attributes);
	}

	@Override
	public int hashCode() {
		// name and valueMode are mutable and feed the hash, so rename a property only while it is
		// outside hash-based sets.
		return Objects.hash(name, valueMode, attributes);
	}

	@Override
	public String toString() {
		return attributes.isEmpty() ? StringUtils.concat(name,".",valueMode ? "value" : "name") : name+"."+(valueMode ? "value" : "name")+"+"+attributes.keySet();
	}
}
