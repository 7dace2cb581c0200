/*
 * Defines the optional marker at priority 100, the same as mandatory, with optional as an alias of
 * OPTIONAL.
 */
package rules;

/**
 * An optional field.
 */
public final class OptionalMode extends Attribute2 {

    public static final OptionalMode OPTIONAL = new OptionalMode("optional",100,0);

    public static final OptionalMode optional = OPTIONAL;

    public OptionalMode(String name, int priority, int flags) {
        super(name, priority, flags);
    }
}
