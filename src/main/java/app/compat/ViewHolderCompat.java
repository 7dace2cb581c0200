package app.compat;

import android.view.View;

/**
 * Holds the view whose soft keyboard a listener controls on API level 30 and up.
 */
public final class ViewHolderCompat {
    public final int kind;
    public View view;

    public ViewHolderCompat(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }
}
