/*
 * Holds one shared, mutable view and point through a static instance.
 */
package app.pelsavio;

import android.graphics.Point;
import android.view.View;

public final class DragState {
    public static final DragState INSTANCE = new DragState();
    public View view;
    public Point point;
}
