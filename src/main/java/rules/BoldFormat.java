/*
 * Provides the one bold style constant at priority 400, also exposed as INSTANCE.
 */
package rules;

public final class BoldFormat extends Style {

    public static final BoldFormat BOLD = new BoldFormat("bold",400,0);

    public static final BoldFormat INSTANCE = BOLD;

    public BoldFormat(String name, int priority, int flags) {
        super(name,priority,flags);
    }
}
