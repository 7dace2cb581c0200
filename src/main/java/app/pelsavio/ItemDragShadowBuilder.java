/*
 * Builds a drag shadow whose drawing follows the dragged view's current scale and rotation. The
 * constructor takes a separate shadow view, which the base class draws, and a source view whose
 * scale, rotation and size drive the transforms. The shadow size and touch coordinates are fixed
 * at construction. onProvideShadowMetrics reports that size and a touch point shifted like the
 * drawing, and onDrawShadow centers the shadow view's drawing inside that area.
 */
package app.pelsavio;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import app.model.tse.UIUtility;

import com.brideto.cashbox.view.pelsavio.PelsaVioDisplayView;

public final class ItemDragShadowBuilder extends View.DragShadowBuilder {
    public final PelsaVioDisplayView overview;
    public final View sourceView;
    public final int shadowWidth;
    public final int shadowHeight;
    public final int touchX;
    public final int touchY;


    public ItemDragShadowBuilder(final PelsaVioDisplayView overview, final View shadow, final View source, final int shadowWidth, final int shadowHeight, final int touchX, final int touchY) {
        super(shadow);
        this.overview = overview;
        this.sourceView = source;
        this.shadowWidth = shadowWidth;
        this.shadowHeight = shadowHeight;
        this.touchX = touchX;
        this.touchY = touchY;
    }

    // draws the shadow scaled and rotated like the source view, centered in the shadow area
    @Override
    public final void onDrawShadow(final Canvas canvas) {
        final float scaleX = this.sourceView.getScaleX();
        final float scaleY = this.sourceView.getScaleY();
        // Scale and rotation pivot on the center of the shadow area; for a 200x100 area that is
        // (100, 50).
        canvas.scale(scaleX, scaleY, this.shadowWidth / 2, this.shadowHeight / 2);
        canvas.rotate(this.sourceView.getRotation(), this.shadowWidth / 2, this.shadowHeight / 2);
        // Centers the drawing in the area before the rotation and scale take effect; a 160x80
        // source in a 200x100 area shifts by (20, 10), and integer division drops half a pixel on
        // odd differences.
        canvas.translate((this.shadowWidth - this.sourceView.getWidth()) / 2, (this.shadowHeight - this.sourceView.getHeight()) / 2);
        super.onDrawShadow(canvas);
    }

    @Override
    public final void onProvideShadowMetrics(final Point size, final Point touchPoint) {
        int shadowWidth = this.shadowWidth;
        int shadowHeight = this.shadowHeight;
        size.set(shadowWidth, shadowHeight);
        // Halves the stored touch coordinates and passes them, the overview's touchDownPoint and
        // the source rotation to UIUtility.rotatePoint; the result is then shifted by the same
        // centering offset used when drawing.
        Point shadowPoint = new Point(this.touchX / 2, this.touchY / 2);
        Point rotatedPoint = UIUtility.rotatePoint(this.overview.touchDownPoint, shadowPoint, this.sourceView.getRotation());
        int shiftX = (shadowWidth - this.sourceView.getWidth()) / 2;
        int shiftY = (shadowHeight - this.sourceView.getHeight()) / 2;
        touchPoint.set((new Point(shiftX, shiftY)).x + rotatedPoint.x, (new Point(shiftX, shiftY)).y + rotatedPoint.y);
    }
}
