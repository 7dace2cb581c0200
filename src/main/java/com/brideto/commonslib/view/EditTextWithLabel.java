/*
 * An EditTextImproved that draws a label, prefix and suffix text, a help icon and, for multi-line
 * input, a line-break icon around the normal text. The constructor reads these from styled
 * attributes and captures the style's padding once into the final padding fields, and
 * updatePadding derives the live padding from them: the top area is kept for the label only when a
 * label exists, and left or right padding widens by the measured prefix or suffix width. The label
 * is a one-line StaticLayout built in onMeasure or lazily in onDraw, rebuilt when the width
 * changes or after setLabel discards it. The real text watcher and touch listener are registered
 * through super, while the overridden addTextChangedListener and setOnTouchListener only store the
 * caller's objects in textWatcher and externalTouchListener.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;

import com.pepperm.cashbox.demo.R;

import app.log.StyleableAttrs;
import app.model.tse.EditTextWatcher;
import app.model.tse.UIUtility;
import app.notification.TouchListener;

/**
 * An EditText with a label drawn above the input text, optional prefix and suffix text
 * and an optional help icon.
 */
public class EditTextWithLabel extends EditTextImproved {
    public final TextPaint textPaint = new TextPaint();
    public final TextPaint affixPaint = new TextPaint();
    /**
     * Null until the first measure or draw, and set back to null by setLabel when the width has to
     * be measured again; onDraw rebuilds it on demand.
     */
    public StaticLayout layout;
    public final ColorStateList labelColors;
    public Alignment labelAlignment;
    /**
     * True only for multi-line text input; it decides whether the line-break icon is drawn while
     * focused.
     */
    public boolean enterButtonEnabled = false;
    public CharSequence labelText = "";
    public CharSequence prefixText = "";
    public CharSequence suffixText = "";
    public CharSequence helpText = "";
    /**
     * Padding from the style, captured before updatePadding changes it; these are the base values
     * for every later padding computation and for drawing positions.
     */
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final int paddingLeft;
    public final int helpIconSize;
    public final int iconPadding;
    public final int enterIconPadding;
    public final int enterIconSize;
    public final Drawable helpIcon;
    public final Drawable lineBreakIcon;
    /**
     * Cleared by getTextSilently, setTextKeepSelection and its wrappers when asked; hasUserEdits,
     * isModified and isPendingUserEdit all return this same flag.
     */
    public boolean pendingUserEdit = false;
    /**
     * False only during setTextKeepSelection's setText call, so readers of the flag can skip
     * programmatic changes.
     */
    public boolean notifyTextChanges = true;
    /**
     * Holds the single watcher given to addTextChangedListener; a later call replaces it instead
     * of adding another.
     */
    public TextWatcher textWatcher = null;
    public boolean readonly;
    /**
     * setOnTouchListener only stores here; the listener actually registered is the TouchListener
     * set in the constructor.
     */
    public OnTouchListener externalTouchListener = null;

    public EditTextWithLabel(Context context, final AttributeSet attrs) {
        super(context, attrs, R.attr.editTextWithLabelStyle);

        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.editTextWithLabel, R.attr.editTextWithLabelStyle, 0);
        // From API 29 the attribute data is recorded for layout inspection tools.
        if (Build.VERSION.SDK_INT >= 29) {
            saveAttributeDataForStyleable(context, StyleableAttrs.editTextWithLabel, attrs, attributeArray, R.attr.editTextWithLabelStyle, 0);
        }
        readonly = attributeArray.getBoolean(7, false);

        // Value 1 maps to ALIGN_NORMAL, 2 to ALIGN_OPPOSITE and anything else, including a missing
        // attribute, to ALIGN_CENTER.
        switch (attributeArray.getInt(3, 0)) {
            case 1:
                labelAlignment = Alignment.ALIGN_NORMAL;
                break;
            case 2:
                labelAlignment = Alignment.ALIGN_OPPOSITE;
                break;
            default:
                labelAlignment = Alignment.ALIGN_CENTER;
                break;
        }

        String newLabelText = attributeArray.getString(2);
        if (newLabelText != null) {
            labelText = newLabelText;
        }
        CharSequence newHelpText = attributeArray.getText(1);
        if (newHelpText != null) {
            helpText = newHelpText;
        }
        CharSequence newPrefixText = attributeArray.getText(6);
        if (newPrefixText != null) {
            prefixText = newPrefixText;
        }
        CharSequence newSuffixText = attributeArray.getText(8);
        if (newSuffixText != null) {
            suffixText = newSuffixText;
        }
        labelColors = attributeArray.getColorStateList(4);
        // The label text size falls back to 10 pixels when the attribute is missing.
        int labelSize = attributeArray.getDimensionPixelSize(5, 10);
        textPaint.setTextSize(labelSize);
        attributeArray.recycle();

        helpIconSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.helpIconSize);
        iconPadding = UIUtility.dpToPxWithContext(getContext(), 2);
        enterIconPadding = UIUtility.dpToPxWithContext(getContext(), 5);
        enterIconSize = UIUtility.dpToPxWithContext(getContext(), 25);

        helpIcon = UIUtility.getDrawableSafe(getContext(), R.drawable.help);
        // Bounds are set once at the origin; onDraw places the icons with canvas.translate instead
        // of moving the bounds.
        helpIcon.setBounds(0, 0, helpIconSize, helpIconSize);
        lineBreakIcon = UIUtility.getDrawableSafe(getContext(), R.drawable.linebreak);
        lineBreakIcon.setBounds(0, 0, enterIconSize, enterIconSize);

        textPaint.setAntiAlias(true);
        // Prefix and suffix use the input's own text size so they line up with the typed text,
        // unlike the label.
        affixPaint.setTextSize(getTextSize());

        // These go to super because the overrides of setOnTouchListener and addTextChangedListener
        // would only store the argument.
        super.setOnTouchListener(new TouchListener(2, this));

        super.addTextChangedListener(new EditTextWatcher(this, 0));

        // make sure no onClickListener appears to be in place -> keyboard display is driven by onFocus
        setClickable(false);
        // Runs while setClickable(false) is in effect, so a readonly field gets the readonly
        // background.
        setIsReadonly(readonly);

        // setIsReadonly restores the padding after replacing the background, so these are still
        // the style's values.
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        updatePadding();
        updateMultiLine();
    }

    public void updatePadding() {
        // reserve the top area for the label
        if (labelText.length() > 0) {
            setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), getPaddingBottom());
            setMinimumHeight(UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.fieldMinimumHeight));
        } else {
            setPadding(getPaddingLeft(), paddingBottom, getPaddingRight(), getPaddingBottom());
            // Without a label the top padding drops to paddingBottom and the minimum height
            // shrinks by the same amount; a 60px minimum, 25px top and 5px bottom give 5px top
            // padding and a 40px minimum.
            setMinimumHeight(UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.fieldMinimumHeight) - paddingTop + paddingBottom);
        }

        // make room for the prefix text on the left
        if (prefixText.length() > 0) {
            int len = (int) affixPaint.measureText(prefixText, 0, prefixText.length());
            // The prefix width is framed by the original left padding on both sides; 10px padding
            // and a 30px prefix give 50px, with the prefix drawn at x=10 in onDraw.
            setPadding(paddingLeft + len + paddingLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }

        // make room for the suffix text on the right
        if (suffixText.length() > 0) {
            int len = (int) affixPaint.measureText(suffixText, 0, suffixText.length());
            // Likewise on the right: a 20px suffix with 10px padding gives 40px, and onDraw starts
            // the suffix 30px from the right edge.
            setPadding(getPaddingLeft(), getPaddingTop(), len + paddingRight + paddingRight, getPaddingBottom());
        }
    }

    /**
     * Negative widths are clamped to 0; from API 28 the label is limited to one line ending in an
     * ellipsis, while the older constructor path sets neither limit.
     */
    public void buildLayout(int width) {
        if (Build.VERSION.SDK_INT >= 28) {
            layout = StaticLayout.Builder.obtain(labelText, 0, labelText.length(), textPaint, Math.max(0, width))
                    .setAlignment(labelAlignment)
                    .setIncludePad(false)
                    .setMaxLines(1)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setUseLineSpacingFromFallbacks(true)
                    .build();
        } else {
            layout = new StaticLayout(labelText, 0, labelText.length(), textPaint, Math.max(0, width), labelAlignment,
                    1.0f, 0.0f, false);
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Replaces rather than adds; TextView's own listener list holds only the EditTextWatcher
        // registered in the constructor.
        this.textWatcher = watcher;
    }

    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        // A new input type may add or remove the multi-line flag, so the IME options and
        // line-break icon are decided again.
        updateMultiLine();
    }

    public void updateMultiLine() {
        int inputType = getInputType();
        // For multi-line text, the raw input type drops the multi-line flag that the IME sees, so
        // it offers DONE rather than Enter. enterButtonEnabled stays true for the line-break icon.
        if (((inputType & EditorInfo.TYPE_CLASS_TEXT) == EditorInfo.TYPE_CLASS_TEXT) &&
                ((inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) == EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE)) {
            setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            setRawInputType(InputType.TYPE_CLASS_TEXT);
            enterButtonEnabled = true;
        } else {
            enterButtonEnabled = false;
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (getBackground() != null) {
            // tint existing background, do not replace it
            getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            super.setBackgroundColor(color);
        }
    }

    public Editable getTextSilently(boolean clearPendingUserEdit) {
        if (clearPendingUserEdit) {
            pendingUserEdit = false;
        }
        // Returns the text through super.getText without touching notifyTextChanges.
        return super.getText();
    }

    public void setTextKeepSelection(CharSequence newText, boolean clearPendingUserEdit) {
        if (newText == null) {
            newText = "";
        }
        if (clearPendingUserEdit) {
            pendingUserEdit = false;
        }
        this.notifyTextChanges = false;
        // The selection is saved before setText moves the cursor, then clamped to the new length;
        // a selection of 8 to 10 with new text "abc" becomes 3 to 3.
        int selectionStart = super.getSelectionStart();
        int selectionEnd = super.getSelectionEnd();
        super.setText(newText);
        super.setSelection(selectionStart > newText.length() ? newText.length() : selectionStart, selectionEnd > newText.length() ? newText.length() : selectionEnd);
        this.notifyTextChanges = true;
    }

    public boolean hasUserEdits() {
        return pendingUserEdit;
    }

    public boolean isModified() {
        return pendingUserEdit;
    }

    public boolean isPendingUserEdit() {
        return pendingUserEdit;
    }

    public void setTextValue(CharSequence newText, boolean clearPendingUserEdit) {
        setTextKeepSelection(newText, clearPendingUserEdit);
    }

    public void setValue(CharSequence newText, boolean clearPendingUserEdit) {
        setTextKeepSelection(newText, clearPendingUserEdit);
    }

    public void setTextWatcher(TextWatcher watcher) {
        addTextChangedListener(watcher);
    }

    public void setHelpText(CharSequence text) {
        if (text == null) {
            text = "";
        }
        // stringOrSpannedString stores an immutable copy, so later changes to a mutable argument
        // do not alter the help text.
        helpText = TextUtils.stringOrSpannedString(text);
        invalidate();
    }

    public void setPrefixText(CharSequence text) {
        if (text == null) {
            text = "";
        }
        this.prefixText = TextUtils.stringOrSpannedString(text);
        updatePadding();
        invalidate();
    }

    public void setStrikeThroughLabel(boolean set) {
        if (set) {
            // Only the label paint gets the strike-through; prefix, suffix and input text are
            // unaffected.
            this.textPaint.setFlags(this.textPaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            this.textPaint.setFlags(this.textPaint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        invalidate();
    }

    public void setSuffixText(CharSequence text) {
        if (text == null) {
            text = "";
        }
        this.suffixText = TextUtils.stringOrSpannedString(text);
        updatePadding();
        invalidate();
    }

    public void setLabelAlignment(Alignment alignment) {
        if (labelAlignment != alignment) {
            labelAlignment = alignment;
            // No redraw is requested before the first layout exists.
            if (layout != null) {
                invalidate();
            }
        }
    }

    public void setLabel(CharSequence label) {
        if (label == null) {
            label = "";
        }
        labelText = TextUtils.stringOrSpannedString(label);
        if (layout != null) {
            // Width available inside the captured left and right padding.
            int layoutw = this.getRight() - this.getLeft() - paddingLeft - paddingRight;
            int w = this.getLayoutParams().width;
            // Wrap-content, match-parent or unmeasured widths discard the layout and request a
            // layout pass so onMeasure rebuilds it; fixed widths rebuild now at the narrower of
            // the space and the label's own width, e.g. 200px available and a 120px label give
            // 120px.
            if (w == ViewGroup.LayoutParams.WRAP_CONTENT || w == ViewGroup.LayoutParams.MATCH_PARENT || layoutw <= 0) {
                layout = null;
                requestLayout();
            } else {
                buildLayout(Math.min(layoutw, (int) Layout.getDesiredWidth(labelText, textPaint)));
            }
            invalidate();
        }
        // An empty label keeps the previous content description.
        if (!TextUtils.isEmpty(labelText)) {
            setContentDescription(labelText);
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        // The top padding depends on whether the label is now empty.
        updatePadding();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // plot the label onto the component
        // get boundaries, scroll factor and drawable state
        int left = getLeft();
        int right = getRight();
        int bottom = getBottom();
        int top = getTop();
        int baseline = getBaseline();
        // Label and prefix start from the captured left padding, not the widened live padding.
        int drawleft = paddingLeft;
        int drawright;
        int scrollx = getScrollX();
        int scrolly = getScrollY();
        int[] state = getDrawableState();

        // draw label text
        if (labelText.length() > 0) {
            drawright = right - left - paddingRight;
            textPaint.drawableState = state;
            if (labelColors == null) {
                textPaint.setColor(getCurrentTextColor());
            } else {
                textPaint.setColor(labelColors.getColorForState(state, labelColors.getDefaultColor()));
            }
            if (layout == null) {
                buildLayout(Math.max(drawright - drawleft, 0));
            }
            // The label starts half the bottom padding below the top; a 6px bottom padding puts it
            // at y=3.
            int voffset = (this.paddingBottom) / 2;
            int tleft = drawleft + scrollx;
            // Adding the scroll offsets keeps the label fixed in the view while the text content
            // scrolls.
            int ttop = voffset + scrolly;
            int tright = drawright + scrollx;
            int tbottom = bottom - top - this.paddingBottom + scrolly;
            canvas.save();
            // The clip stops the label above the bottom padding.
            canvas.clipRect(tleft, ttop, tright, tbottom);
            canvas.translate(tleft, ttop);
            layout.draw(canvas);
            canvas.restore();
        }

        // draw prefix and suffix text
        affixPaint.drawableState = state;
        affixPaint.setColor(getCurrentTextColor());
        if (prefixText.length() > 0) {
            canvas.drawText(prefixText, 0, prefixText.length(), drawleft, baseline, affixPaint);
        }
        if (suffixText.length() > 0) {
            // Live right padding minus the original one equals the suffix width plus one padding,
            // so the suffix starts at the inner edge of the space reserved by updatePadding.
            drawleft = (right - left) - getPaddingRight() + paddingRight;
            canvas.drawText(suffixText, 0, suffixText.length(), drawleft, baseline, affixPaint);
        }

        if (helpText.length() > 0) {
            canvas.save();
            // The help icon sits iconPadding from the top-right corner, shifted by the vertical
            // scroll so it stays in place.
            canvas.translate((right - left) - helpIconSize - iconPadding, scrolly + iconPadding);
            helpIcon.draw(canvas);
            canvas.restore();
        }

        if (enterButtonEnabled && isFocused()) {
            canvas.save();
            // The line-break icon goes below the help icon: with 2px icon padding, a 24px help
            // icon and 5px enter padding it starts 2+24+5+5=36px from the top.
            canvas.translate((right - left) - enterIconSize - enterIconPadding, scrolly + iconPadding + helpIconSize + 5 + enterIconPadding);
            lineBreakIcon.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int layoutw = this.getMeasuredWidth() - paddingLeft - paddingRight;
        if (layout != null) {
            // An unchanged width skips the rebuild, so repeated measure passes do not create a new
            // StaticLayout each time.
            if (layoutw == layout.getWidth()) {
                return;
            }
        }
        buildLayout(layoutw);
    }

    public void setIsReadonly(boolean readonly) {
        this.readonly = readonly;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();

        if (readonly) {
            // A clickable readonly field keeps the editable background; only non-clickable ones
            // show the readonly look.
            if (this.isClickable()) {
                setBackgroundResource(R.drawable.background_edittext_editable);
            } else {
                setBackgroundResource(R.drawable.background_edittext_readonly);
            }
            // setBackgroundResource can replace the padding with the drawable's own padding, so
            // the saved values are applied again.
            setPadding(left, top, right, bottom);

            // Removing focusability and focus makes the field uneditable from both touch and
            // keyboard navigation.
            setFocusable(false);
            clearFocus();
        } else {
            setBackgroundResource(R.drawable.background_edittext_editable);
            setPadding(left, top, right, bottom);

            setFocusable(true);
            setFocusableInTouchMode(true);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        this.externalTouchListener = listener;
    }
}
