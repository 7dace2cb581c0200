package rules;

/**
 * Lowercase the content of a field.
 */
public final class LowercaseFormat extends Attribute2 {

    /**
     * Shared instance with priority 410, the same as UppercaseFormat.UPPERCASE.
     */
    public static final LowercaseFormat LOWERCASE = new LowercaseFormat("lowercase",410,0);

    public LowercaseFormat(String name, int priority, int flags) {
        super(name,priority,flags);
    }
}
