/*
 * Holds a group, name and locale, with code always set to the group; toString joins group and name
 * with " - ", so group "A" and name "B" read "A - B".
 */
package app.dispatch;

import java.util.Locale;

import text.util.StringUtils;

public final class LocalizedName {
    public final String group;
    public final String name;
    public final Locale locale;
    // The group is the code of the message.
    public final String code;

    public LocalizedName(String group, String name, Locale locale) {
        this.group = group;
        this.name = name;
        this.locale = locale;
        this.code = group;
    }

    @Override
    public final String toString() {
        String str = this.name;
        return StringUtils.concat(this.group, " - ", str);
    }
}
