/*
 * Turns a list of function names into an array under the name "fun" at priority 800. An empty
 * result or any empty entry is rejected with the key as message.
 */
package rules;

import text.util.StringUtils;
import collections.CollectionUtils;
import java.util.ArrayList;
import java.util.List;
import text.TextUtils2;

/**
 * Apply one or more named functions to a field.
 */
public final class FunctionAttribute extends Attribute2 {
    public final String[] names;

    public FunctionAttribute(List<String> names) {
        super("fun",800,0);
        // The list starts from CollectionUtils.copy of the names, and each normalized name is
        // appended after that.
        ArrayList modified = new ArrayList<>(CollectionUtils.copy(names));
        for (String name : names) {
            modified.add(TextUtils2.normalize(name).toString());
        }
        this.names = (String[]) modified.toArray(new String[0]);
        if (this.names.length == 0) {
            throw new IllegalArgumentException(key);
        }
        for (String str : this.names) {
            if (TextUtils2.isEmpty(str)) {
                throw new IllegalArgumentException(key);
            }
        }
    }

    @Override
    public String toString() {
        return StringUtils.appendBuilder(super.toString(),"=").append(names).append(".").toString();
    }
}
