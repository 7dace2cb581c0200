/*
 * Holds a non-empty underline value under the name "underline" at priority 600, the same as fill.
 */
package rules;

import text.util.StringUtils;
import text.TextUtils2;

public final class UnderlineFormat extends Style {

	public final String value;

	public UnderlineFormat(String value) {
		super("underline",600,0);
		this.value = value;
		if (TextUtils2.isEmpty(value)) {
			throw new IllegalArgumentException("underline");
		}
	}

	@Override
	public String toString() {
		return StringUtils.concat(super.toString(),"=",value);
	}
}
