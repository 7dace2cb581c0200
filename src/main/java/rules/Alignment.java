package rules;

public final class Alignment extends Style {

	/**
	 * LEFT, CENTRE and RIGHT share priority 500; SMALL and LARGE share 420.
	 */
	public static final Alignment CENTRE = new Alignment("centre",500,0);

	public static final Alignment RIGHT = new Alignment("right",500,0);

	public static final Alignment SMALL = new Alignment("small",420,0);

	public static final Alignment LARGE = new Alignment("large",420,0);

	public static final Alignment LEFT = new Alignment("left",500,0);

	public Alignment(String name, int priority, int flags) {
		super(name,priority,flags);
	}
}
