package app.report2;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets a loaded typeface on a text view from the view's own message queue.
 */
public final class TypefaceUpdater implements Runnable {
    public final TextView view;
    public final Typeface typeface;
    public final int style;

    public TypefaceUpdater(TextView view, Typeface typeface, int style) {
        this.view = view;
        this.typeface = typeface;
        this.style = style;
    }

    @Override
    public void run() {
        view.setTypeface(typeface, style);
    }
}
