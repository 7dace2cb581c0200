package rules;

/**
 * Uppercase a field.
 */
public final class UppercaseFormat extends Attribute2 {
    /**
     * Shared instance with priority 410, the same as LowercaseFormat.LOWERCASE.
     */
    public static final UppercaseFormat UPPERCASE = new UppercaseFormat("uppercase", 410, 0);

    public static final UppercaseFormat upper = UPPERCASE;

    public UppercaseFormat(String name, int priority, int flags) {
        super(name,priority,flags);
    }
}
