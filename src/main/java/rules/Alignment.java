/*
 * Declares the named alignment and letter-case styles as shared constants: the side alignments at
 * priority 500, the size entries at 420 and the case entries at 410. The lower-case names point at
 * those same instances.
 */
package rules;

public final class Alignment extends Style {

	public static final Alignment CENTRE = new Alignment("centre",500,0);

	public static final Alignment RIGHT = new Alignment("right",500,0);

	public static final Alignment SMALL = new Alignment("small",420,0);

	public static final Alignment LARGE = new Alignment("large",420,0);

	public static final Alignment LEFT = new Alignment("left",500,0);

	// the alignments under the names the layouts use
	public static final Alignment center = CENTRE;

	public static final Alignment left = LEFT;

	public static final Alignment right = RIGHT;

	/**
	 * START and END are the LEFT and RIGHT objects themselves, so identity checks treat them as
	 * equal.
	 */
	public static final Alignment START = LEFT;

	public static final Alignment END = RIGHT;

	/**
	 * The letter cases a text is written in; like the case formats they share priority 410.
	 */
	public static final Alignment UPPER_CASE = new Alignment("upper-case",410,0);

	public static final Alignment LOWER_CASE = new Alignment("lower-case",410,0);

	public static final Alignment CAPITALIZE = new Alignment("capitalize",410,0);

	public static final Alignment CAPITALIZE_WORDS = new Alignment("capitalize-words",410,0);

	public static final Alignment CAPITALIZE_FIRST = new Alignment("capitalize-first",410,0);

	public Alignment(String name, int priority, int flags) {
		super(name,priority,flags);
	}
}
