package com.brideto.cashbox.view.general.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.colorpicker.ColorPickerCallback;
import app.pelsavio.ActionClickListener;

/**
 * A panel that shows a colour; a tap opens the colour picker dialog, and the picked colour is
 * set here and reported to the listener.
 */
public class ColorPickerPanelView extends View {
    public int color = Color.TRANSPARENT;
    /** The colour as the picker wrote it (e.g. "#FF336699"). */
    public String colorString;
    /** Set when the picker changed the colour; the listener clears it once it took the colour. */
    public boolean colorChanged;
    public boolean editing;
    public boolean selected;
    public boolean pickerVisible;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
    }

    /** "#RRGGBB", "#AARRGGBB" or a decimal colour value; an empty or unreadable text is transparent. */
    public static int parseColor(String text) {
        if (text == null || text.trim().isEmpty()) {
            return Color.TRANSPARENT;
        }
        text = text.trim();
        try {
            if (text.startsWith("#")) {
                return Color.parseColor(text);
            }
            return (int) Long.parseLong(text);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    public static int resolveColor(String text) {
        return parseColor(text);
    }

    /** The colour as "#AARRGGBB", the form parseColor reads back. */
    public static String formatColor(int color) {
        return String.format("#%08X", color);
    }

    public void setColorString(String text) {
        colorString = text;
        setColor(parseColor(text));
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    /** A tap opens the picker; the listener is told when a new colour was picked. */
    public void setOnColorChangedListener(ColorPickerCallback listener) {
        setOnClickListener(new ActionClickListener(this, listener, 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float border = selected ? 4f : 1f;
        borderPaint.setStrokeWidth(border);
        fillPaint.setColor(color);
        canvas.drawRect(border, border, getWidth() - border, getHeight() - border, fillPaint);
        canvas.drawRect(border / 2, border / 2, getWidth() - border / 2, getHeight() - border / 2, borderPaint);
    }
}
