/*
 * Abstract RelativeLayout base for overlay views shown in an editor. Subclasses supply reset and
 * layout, a type name, editor flags for border, visibility, drag and edit mode, and transparency
 * and text size; refresh ties reset to a redraw.
 */
package app.pelsavio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class BaseOverlayView extends RelativeLayout {
    public BaseOverlayView(Context context) {
        super(context);
    }

    public BaseOverlayView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public abstract void reset();
    public abstract void updateLayout();

    /** Applies changed settings (transparency, overlay, ...) to the view and redraws it. */
    public void refresh() {
        // Reset runs first so that invalidate redraws the updated state.
        reset();
        invalidate();
    }

    public abstract String getTypeName();

    public abstract void setBorderVisible(boolean visible);
    public abstract boolean isVisibleInEditor();
    public abstract boolean isDragEnabled();
    public abstract boolean isEditMode();
    public abstract void setDragEnabled(boolean enabled);

    public abstract int getTransparency();
    public abstract void setTransparency(int transparency);
    public abstract float getTextSizeSp();
    public abstract void setTextSizeSp(float textSizeSp);
}
