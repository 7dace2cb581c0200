package rules;

import cb.CollectionDefaults;
import support.collections.Collections2;
import java.util.ArrayList;

/**
 * A group contains of fields, which have a certain order or which can be combined wit a certain style/
 */
public final class Group extends Sequence implements Line {

	/**
	 * Whether this group is printed without surrounding parentheses.
	 */
	public final boolean bare;

	/**
	 * The same flag under the name the numbering uses: only such groups are counted (spacer and
	 * separator lines are not).
	 */
	public final boolean enabled;

	/**
	 * onlyContent sets bare. When mode has bit 2 set, for example 2 or 3, the items argument is
	 * ignored.
	 */
	public Group(int mode, ArrayList<Annotated> items, boolean onlyContent) {
		// bit 2 set: start without items
		super(Collections2.toLinkedList((mode & 2) != 0 ? CollectionDefaults.EMPTY : items));
		this.bare = onlyContent;
		this.enabled = onlyContent;
	}

	/**
	 * Returns null when no Selector is present; Template puts one at the head of each group.
	 */
	public Selector getSelector() {
		// find the first selector among the items
		for (Annotated annotated : items) {
			if (annotated instanceof Selector) {
				return (Selector) annotated;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		if (bare) {
			return attributes.isEmpty() ? items.toString() : items + "+" + attributes.keySet();
		}
		// A non-bare group is wrapped in parentheses, for example "([total.value])".
		return attributes.isEmpty() ? "(" + items + ")" : "(" + items + "+" + attributes.keySet() + ")";
	}
}
