/*
 * Provides the italic style at priority 401, just above bold at 400, also exposed as INSTANCE.
 */
package rules;

public final class ItalicFormat extends Style {

    public static final ItalicFormat ITALIC = new ItalicFormat("italic",401,0);

    public static final ItalicFormat INSTANCE = ITALIC;

    public ItalicFormat(String name, int priority, int flags) {
        super(name,priority,flags);
    }
}
