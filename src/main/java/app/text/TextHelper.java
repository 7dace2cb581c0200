/*
 * Resolves a resource id to its text through the caller's context.
 */
package app.text;

import android.content.Context;

/** Resource texts. */
public final class TextHelper {

    private TextHelper() {
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
