/*
 * A value paired with a flag saying it should be skipped. Scope.tokenFor sets the flag for null
 * and for that scope's ignore tag.
 */
package app.barcode;

import kotlin.jvm.internal.Intrinsics;

public final class Token {
    public final boolean skipped;
    public final Object value;

    public Token(Object value, boolean ignored) {
        this.value = value;
        this.skipped = ignored;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Token)) {
            return false;
        }
        Token token = (Token) obj;
        return Intrinsics.areEqual(this.value, token.value) && this.skipped == token.skipped;
    }

    @Override
    public int hashCode() {
        Object obj = this.value;
        // Multiplies the value's hash by 31 (0 for null) and adds 1 when skipped, so a value hash
        // of 5 with skipped set gives 156.
        int hashCode = (obj == null ? 0 : obj.hashCode()) * 31;
        boolean ignored = this.skipped;
        int i = ignored ? 1 : 0;
        return hashCode + i;
    }

    @Override
    public String toString() {
        // Prints only the value, so a skipped token and a kept token with the same value print
        // alike.
        return String.valueOf(this.value);
    }
}
