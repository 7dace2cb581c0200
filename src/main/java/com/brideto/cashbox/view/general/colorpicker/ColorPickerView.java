/*
 * Holds a colour as hue, saturation, value and alpha, draws it and changes it from touches. The
 * square takes the largest side that leaves room for the hue bar at its right and, when shown, the
 * alpha bar below it. A touch down picks the region, and the rest of the gesture keeps changing
 * that region. Each handled touch event redraws the view and reports getColor to the listener.
 */
package com.brideto.cashbox.view.general.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: saturation and value in the square, hue in the bar at the right and,
 * when shown, opacity in the bar below.
 */
public class ColorPickerView extends View {

    /** Told about each colour the user picks. */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Shares of the width, and with the alpha bar also of the height, taken by a bar and by the
     * gap before it.
     */
    private static final float BAR_WIDTH = 0.12f;
    private static final float GAP = 0.03f;

    /**
     * getColor builds the ARGB value from these four fields on each call.
     */
    private float hue = 0f;
    private float saturation = 0f;
    private float value = 1f;
    private int alpha = 0xff;
    private boolean alphaSliderVisible = true;
    private OnColorChangedListener listener;
    private int tracking = 0; // 1 square, 2 hue, 3 alpha

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3f);
        markerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        if (!visible) {
            // The bar can't be dragged while hidden, so the colour is made opaque.
            alpha = 0xff;
        }
        invalidate();
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        alpha = alphaSliderVisible ? Color.alpha(color) : 0xff;
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, saturation, value});
    }

    /**
     * Example: 400 by 300 with the alpha bar gives min(340, 255) = 255; without it, min(340, 300)
     * = 300.
     */
    private float squareSize() {
        float w = getWidth() * (1f - BAR_WIDTH - GAP);
        float h = alphaSliderVisible ? getHeight() * (1f - BAR_WIDTH - GAP) : getHeight();
        // At least 1, so the divisions in onTouchEvent never divide by zero before layout.
        return Math.max(1f, Math.min(w, h));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = squareSize();
        int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Shader sat = new LinearGradient(0, 0, size, 0, Color.WHITE, pure, Shader.TileMode.CLAMP);
        Shader val = new LinearGradient(0, 0, 0, size, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        // A white-to-black ramp from top to bottom, multiplied by a white-to-hue ramp from left to
        // right, gives white at top left, the pure hue at top right and black along the bottom.
        paint.setShader(new ComposeShader(val, sat, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0, 0, size, size, paint);
        paint.setShader(null);
        canvas.drawCircle(saturation * size, (1f - value) * size, 8f, markerPaint);

        float barLeft = size + getWidth() * GAP;
        float barRight = getWidth();
        // One line per pixel row: hue 0 at the top rising to 360 at the bottom, the same mapping
        // onTouchEvent uses.
        for (int y = 0; y < (int) size; y++) {
            paint.setColor(Color.HSVToColor(new float[]{360f * y / size, 1f, 1f}));
            canvas.drawLine(barLeft, y, barRight, y, paint);
        }
        float hueY = hue / 360f * size;
        canvas.drawRect(barLeft, hueY - 2, barRight, hueY + 2, markerPaint);

        if (alphaSliderVisible) {
            float top = size + getHeight() * GAP;
            int opaque = Color.HSVToColor(new float[]{hue, saturation, value});
            // Clearing the alpha bits gives the current colour fully transparent at the left;
            // setting them gives it fully opaque at the right.
            paint.setShader(new LinearGradient(0, 0, size, 0, opaque & 0x00ffffff, opaque | 0xff000000, Shader.TileMode.CLAMP));
            canvas.drawRect(0, top, size, getHeight(), paint);
            paint.setShader(null);
            float alphaX = alpha / 255f * size;
            canvas.drawRect(alphaX - 2, top, alphaX + 2, getHeight(), markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float size = squareSize();
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Right of the square, including the gap, is the hue bar; below it is the alpha bar,
            // but only while that bar is shown.
            if (x <= size && y <= size) {
                tracking = 1;
            } else if (x > size && y <= size) {
                tracking = 2;
            } else if (alphaSliderVisible && y > size) {
                tracking = 3;
            } else {
                tracking = 0;
            }
        }
        switch (tracking) {
            case 1:
                // Example: size 255, touch at (102, 51) gives saturation 0.4 and value 0.8.
                saturation = clamp(x / size);
                value = 1f - clamp(y / size);
                break;
            case 2:
                // Example: size 255, y 127.5 gives hue 180.
                hue = 360f * clamp(y / size);
                break;
            case 3:
                alpha = Math.round(255 * clamp(x / size));
                break;
            default:
                // Touches outside every region go to View's own handling and report no colour.
                return super.onTouchEvent(event);
        }
        // The final event is applied before tracking is cleared.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            tracking = 0;
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        return true;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
