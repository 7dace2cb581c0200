/*
 * A Callable that computes one of a Version's derived values, chosen by kind. Kind 0 gives an
 * Integer sort key taken from the tag. Any other kind gives the display text. Version builds one
 * of each and wraps them in lazy values.
 */
package app.data;

import functions.Callable;
import support.types.BaseTask;
import app.network.CommonUtils;
import text.TextUtils2;

public final class VersionValue extends BaseTask implements Callable {
    public final int kind;
    public final Version entry;

    public VersionValue(Version version, int i) {
        super();
        this.kind = i;
        this.entry = version;
    }

    public final Object call() {
        Version version;
        String str2;
        switch (this.kind) {
            case 0:
                version = this.entry;
                str2 = version.tag;
                // getBarcodeNumericKeysValue is tried with 10 first, and with 16 only when the
                // first call gives null.
                Integer b = CommonUtils.getBarcodeNumericKeysValue(10, str2);
                if (b == null) {
                    b = CommonUtils.getBarcodeNumericKeysValue(16, str2);
                }
                // When both attempts give null, the sort key falls back to 0.
                return b != null ? Integer.valueOf(b.intValue()) : Integer.valueOf(0);
            default:
                version = this.entry;
                String str3 = version.tag;
                int i = version.minor;
                int i2 = version.major;
                // A null or blank tag is left out. Example: major 3 and minor 1 give "3.1"; with
                // the tag "beta" they give "3.1.beta".
                if (!TextUtils2.isNullOrBlank(str3)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(i2);
                    stringBuilder.append('.');
                    stringBuilder.append(i);
                    stringBuilder.append('.');
                    stringBuilder.append(version.tag);
                    str2 = stringBuilder.toString();
                } else {
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append(i2);
                    stringBuilder2.append('.');
                    stringBuilder2.append(i);
                    str2 = stringBuilder2.toString();
                }
                return str2;
        }
    }
}
