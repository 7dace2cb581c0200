/*
 * A finger-drawing surface in which touches build a smoothed stroke path that is shown live. When
 * the finger lifts, the stroke is painted into a backing bitmap the size of the view, so finished
 * strokes persist across redraws. It also tracks the total time spent drawing and a box around the
 * touched points. onSizeChanged must run before the first draw or touch, because it creates the
 * bitmap and its canvas, and clearCanvas reuses it to wipe everything.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FingerPaintView extends View {

    /**
     * Holds finished strokes; it is created in onSizeChanged, so it is null until the view has
     * been sized.
     */
    public Bitmap bitmap;
    public Canvas bitmapCanvas;
    public final Path strokePath = new Path();
    public int viewWidth;
    public int viewHeight;
    public float maxY;
    public float minY;
    public float minX;
    public float maxX;
    public final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    public final Paint cursorPaint = new Paint();
    public final Path cursorPath = new Path();
    public final Paint strokePaint;
    public float lastY;
    public float lastX;
    public Long strokeEndTime;
    public Long strokeStartTime;
    /**
     * Milliseconds summed over completed strokes since construction or the last clearCanvas.
     */
    public Long totalDrawTime;

    public FingerPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(-16776961);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeJoin(Paint.Join.MITER);
        cursorPaint.setStrokeWidth(2.0f);
        setDrawingCacheEnabled(true);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(-16777216);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(12.0f);
        this.totalDrawTime = 0L;
        this.minY = 0f;
        this.maxY = 256;
        this.minX = 256;
        this.maxX = 0;
    }

    /**
     * Resets time and bounds, then calls onSizeChanged with the unchanged size, which allocates a
     * new empty bitmap and canvas and so drops every saved stroke.
     */
    public final void clearCanvas() {
        setDrawingCacheEnabled(false);
        totalDrawTime = 0L;
        this.maxX = 0;
        this.minX = this.viewWidth;
        this.maxY = this.viewHeight;
        this.minY = 0;
        onSizeChanged(this.viewWidth, this.viewHeight, this.viewWidth, this.viewHeight);
        invalidate();
        setDrawingCacheEnabled(true);
    }

    /**
     * Points on or beyond any edge are ignored. maxY ends up holding the smallest y seen and minY
     * the largest. For example, on a 400×200 view, (50,30) sets minX=50 and maxY=30, and then
     * (120,90) sets maxX=120 and minY=90.
     */
    public final void updateBounds(float x, float y) {
        if (x >= ((float) this.viewWidth) || y >= ((float) this.viewHeight)) {
            return;
        }
        if (x > 0f && y > 0) {
            if (x <= minX) {
                minX = x;
            } else if (x > maxX) {
                maxX = x;
            }

            if (y <= maxY) {
                maxY = y;
                return;
            } else if (y > minY) {
                minY = y;
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn in this order: saved strokes first, then the stroke in progress, then the cursor
        // ring on top.
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, bitmapPaint);
        canvas.drawPath(strokePath, strokePaint);
        canvas.drawPath(cursorPath, cursorPaint);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        this.minX = viewWidth;
        this.maxX = 0;
        this.minY = 0;
        this.maxY = viewHeight;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.bitmapCanvas = new Canvas(bitmap);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokeStartTime = System.currentTimeMillis();
                strokePath.reset();
                strokePath.moveTo(x, y);
                // The tiny curve to (x+0.1, y+0.1) gives a single tap a visible dot, since a path
                // holding only a moveTo draws nothing.
                strokePath.quadTo(x, y, (0.1f + x), (0.1f + y));
                lastX = x;
                lastY = y;
                updateBounds(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                updateBounds(x, y);
                // Moves under 4 px on both axes are skipped to damp jitter. The last point is the
                // control and the midpoint is the end, so moving from (10,10) to (18,14) ends the
                // curve at (14,12).
                if (dx >= 4.0f || dy >= 4.0f) {
                    strokePath.quadTo(lastX, lastY, (x + lastX) / 2.0f, (y + lastY) / 2.0f);
                    lastX = x;
                    lastY = y;
                    cursorPath.reset();
                    // The cursor is a 30 px ring at the last accepted point, shown only while the
                    // finger moves.
                    cursorPath.addCircle(lastX, lastY, 30.0f, Path.Direction.CW);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                strokeEndTime = System.currentTimeMillis();
                totalDrawTime = totalDrawTime + (strokeEndTime - strokeStartTime);
                // Closes the stroke at the last accepted point, bakes it into the bitmap and
                // empties the live path so it is not drawn twice.
                strokePath.lineTo(lastX, lastY);
                cursorPath.reset();
                bitmapCanvas.drawPath(strokePath, strokePaint);
                strokePath.reset();
                invalidate();
                break;
        }
        // Consuming every event, DOWN included, keeps the rest of the gesture coming to this view.
        return true;
    }


}
