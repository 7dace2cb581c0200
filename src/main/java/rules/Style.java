package rules;

/**
 * A style influences the way fields and/or groups of fields get printed (or processed).
 */
public abstract class Style extends Attribute2 {
    /**
     * Base class for print styles; it adds nothing to Attribute2.
     */
    public Style(String name, int priority, int flags) {
        super(name, priority, flags);
    }
}
