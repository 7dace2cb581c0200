/*
 * Names a package to look up, built from a required prefix and an optional suffix; filters compare
 * equal by that built name.
 */
package app.resolver;

import app.data.Named;

import text.TextUtils2;
import support.types.ObjectUtils;

public final class PackageFilter implements Named {
    public final String prefix;
    public final String name;

    public PackageFilter(String prefix, String suffix) {
        // A blank prefix is rejected with IllegalArgumentException before anything is stored.
        if (TextUtils2.isBlank(prefix)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.prefix = TextUtils2.trim(prefix).toString();
        String trimmed;
        // A null suffix, or one whose trimmed text is null, becomes the empty string, so only a
        // non-blank suffix contributes a further part, made from "." and the suffix.
        if (suffix == null || (trimmed = TextUtils2.trim(suffix).toString()) == null) {
            trimmed = "";
        }
        name = aavax.xml.stream.a_2.h(this.prefix, !TextUtils2.isBlank(trimmed) ? eu.elnerex.mapi.opi.ch.a_2.g(".", suffix) : trimmed);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PackageFilter)) {
            return false;
        }
        String name = ((PackageFilter) other).name;
        return ObjectUtils.equal(this.name, name);
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int hashCode() {
        return prefix.hashCode();
    }

    @Override
    public final String toString() {
        return name;
    }
}
