package rules;

/**
 * A named attribute of a template expression, such as padstart or uppercase. Attributes are keyed
 * by name (an expression keeps one attribute per name); priority orders how they are applied and
 * flags carry attribute-specific bits.
 */
public abstract class Attribute2 {

    public final String key;
    public final String name;
    public final int priority;
    public final int flags;

    public Attribute2(String name, int priority, int flags) {
        this.key = name;
        this.name = name;
        this.priority = priority;
        this.flags = flags;
    }

    /** True only for attributes the parser did not recognise. */
    public boolean isUnknown() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
