/*
 * Defines the mandatory marker at priority 100; DEFAULT and REQUIRED are the same instance as
 * MANDATORY, not separate markers.
 */
package rules;

/**
 * A mandatory field.
 */
public final class MandatoryMode extends Attribute2 {

    public static final MandatoryMode MANDATORY = new MandatoryMode("mandatory",100,0);

    public static final MandatoryMode DEFAULT = MANDATORY;

    public static final MandatoryMode REQUIRED = MANDATORY;

    public MandatoryMode(String name, int priority, int flags) {
        super(name, priority, flags);
    }
}
