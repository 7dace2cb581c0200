/*
 * Offers the fill style at priority 600, under both FILL and the alias fill.
 */
package rules;

public final class FillMode extends Style {

    public static final FillMode FILL = new FillMode("fill",600,0);

    public static final FillMode fill = FILL;

    public FillMode(String name, int priority, int flags) {
        super(name, priority, flags);
    }
}
