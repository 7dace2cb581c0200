/*
 * One class carries three layouts, chosen by constructor and recorded in kind, with entries and
 * data typed Object and cast per method. Kind 0 holds two insertion-ordered maps, JobRequest and
 * JobRequest2 by string key, used as the dispatcher cache. Kind 1 holds a text and a
 * stride-by-limit byte grid filled with -1, into which setBit and setNeighbours write bits. Kind 2
 * holds a TextViewState and a weak TextView reference for applyTypeface. Each method works only on
 * the kind whose fields it casts, and toString describes only kind 0.
 */
package app.dispatch;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.pelsavio.TaskDispatcher;
import app.report2.TextViewState;
import app.report2.TypefaceCompat;
import app.report2.TypefaceUpdater;
import app.tls.AbstractConverter;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashMap;

public final class GlyphMatrix {

    public final int kind;
    public final Object entries;
    public final Object data;
    public final int limit;
    public int stride;

    public GlyphMatrix() {
        super();
        this.kind = 0;
        this.entries = new LinkedHashMap<String, JobRequest>(4, 1f);
        this.data = new LinkedHashMap<String, JobRequest2>(32, 1f);
        this.limit = 768;
    }

    /**
     * Posts a TaskDispatcher with code 22 referring to this object to the main looper, so the work
     * runs later on the main thread and never inline.
     */
    public void postRefresh() {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new TaskDispatcher(22, this));
    }

    /**
     * Kind 1 only: reads bit bitNumber of character index from the high end, with 1 meaning 0x80
     * and 8 meaning 0x01, and stores 0 or 1 at the wrapped grid position.
     */
    public void setBit(int row, int col, int index, int bitNumber) {

        int width = this.stride;

        // Positions outside the matrix wrap around to the opposite edge
        if (row < 0) {
            // Example with limit 21: row -1 becomes 20 and col shifts by 4 - 25 % 8 = 3.
            col += (4 - (this.limit + 4) % 8);
            row += this.limit;
        }

        if (col < 0) {
            // Example with width 21: col -2 becomes 19 and row grows by 3; this step runs after
            // the row correction.
            row += (4 - (width + 4) % 8);
            col += width;
        }

        int bit = (((CharSequence) this.entries).charAt(index) & (1 << (8 - bitNumber))) == 0 ? 0 : 1;

        ((byte[]) this.data)[row * width + col] = (byte) bit;
    }

    /**
     * Kind 2 only. From API 28, when a weight is set (limit not -1), a new typeface is derived,
     * italic when bit 2 of stride is set. It is then stored in the state and applied to the view
     * if the reference still holds one.
     */
    public void applyTypeface(Typeface face) {

        Typeface typeface = face;

        if (Build.VERSION.SDK_INT >= 28) {
            if (this.limit != -1) {
                boolean italic = (this.stride & 2) != 0;
                typeface = TypefaceCompat.create(typeface, this.limit, italic);
            }
        }

        TextViewState state = (TextViewState) this.data;

        TextView view;

        WeakReference ref = (WeakReference) this.entries;

        if (state.enabled) {

            state.typeface = typeface;

            view = (TextView) ref.get();

            if (view != null) {

                // An attached view gets the change posted to its own queue; a detached one is
                // updated directly, and a disabled state changes nothing.
                if (view.isAttachedToWindow()) {
                    int style = state.style;
                    view.post(new TypefaceUpdater(view, typeface, style));
                    return;
                }

                view.setTypeface(typeface, state.style);
            }
        }
    }

    /**
     * Spreads the eight bits of character x over a 3-by-3 block ending at (matrix, index),
     * skipping (matrix-2, index): bits 1–2 on row matrix-2, bits 3–5 on matrix-1 and bits 6–8 on
     * matrix.
     */
    public void setNeighbours(int matrix, int index, int x) {

        int row = matrix - 2;
        int col = index - 2;

        this.setBit(row, col, x, 1);

        int colMinusOne = index - 1;

        this.setBit(row, colMinusOne, x, 2);

        int rowMinusOne = matrix - 1;

         this.setBit(rowMinusOne, col, x, 3);

         this.setBit(rowMinusOne, colMinusOne, x, 4);

         this.setBit(rowMinusOne, index, x, 5);

         this.setBit(matrix, col, x, 6);

         this.setBit(matrix, colMinusOne, x, 7);

        this.setBit(matrix, index, x, 8);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0: {
                Object count = ((LinkedHashMap) this.entries).size();
                Object trace = ((LinkedHashMap) this.data).size();
                return AbstractConverter.describeWithArgs(this, new Object[]{count, trace}, false);
            }
        }
        return super.toString();
    }

    public GlyphMatrix(String text, int flags, int count) {
        this.kind = 1;
        this.stride = flags;
        this.limit = count;
        this.entries = text;
        this.data = new byte[flags * count];
        Arrays.fill((byte[]) this.data, (byte) -1);
    }

    public GlyphMatrix(TextViewState state, int flags, int count, WeakReference ref) {
        this.kind = 2;
        this.stride = count;
        this.limit = flags;
        this.data = state;
        this.entries = ref;
    }
}
