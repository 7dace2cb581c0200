package rules;

import java.util.regex.Pattern;

/**
 * Removes a field whose text matches a certain pattern.
 */
public final class RemoveAttribute extends Attribute2 {

    public final Pattern pattern;

    public RemoveAttribute(String remove) {
        super("remove",10,0);
        // Compiled once here, so an invalid regex throws PatternSyntaxException and a null throws
        // NullPointerException.
        this.pattern = Pattern.compile(remove);
    }

    @Override
    public String toString() {
        return super.toString()+"="+pattern;
    }
}
