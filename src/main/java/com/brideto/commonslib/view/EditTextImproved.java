/*
 * A TextInput that ends editing with a Done action and, on each focus gain, decides whether to
 * show or hide the soft keyboard. showSoftInputIfNeeded chooses by keyboardSuppressed and by a
 * mode that BarcodeTypes.ordinalOf derives from AppContextHolder's state, then posts
 * SoftKeyboardRunnable tasks; hideSoftInput posts the hiding task and can hand focus to the
 * parent.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.pepperm.cashbox.demo.R;

import app.log.AppContextHolder;
import app.model.tse.SoftKeyboardRunnable;
import app.report2.TextInput;

import enums.BarcodeTypes;

public class EditTextImproved extends TextInput {
    public final InputMethodManager inputMethodManager;
    /**
     * When true, every focus gain hides the keyboard whatever the mode.
     */
    public boolean keyboardSuppressed = false;

    public EditTextImproved(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextImprovedStyle);
    }

    public EditTextImproved(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // IME_FLAG_NO_EXTRACT_UI keeps the IME from switching to its fullscreen extract editor,
        // for example in landscape.
        setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if ((getInputType() & EditorInfo.TYPE_CLASS_TEXT) == EditorInfo.TYPE_CLASS_TEXT &&
                (getInputType() & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) {
            // let single-line text wrap instead of scrolling horizontally
            setMaxLines(Integer.MAX_VALUE);
            setHorizontallyScrolling(false);
        }
    }



    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // Other action codes leave focus and keyboard unchanged.
        switch (actionCode) {
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_DONE:
                hideSoftInput(true);
                break;
        }
    }

    @Override
    public void selectAll() {
        // Selects from 0 to the current length; on empty text both ends are 0.
        setSelection(0, length());
    }

    public void showSoftInputIfNeeded() {
        if (keyboardSuppressed) {
            hideSoftInput(false);
        } else {
            switch (BarcodeTypes.ordinalOf(AppContextHolder.INSTANCE.state)) {
                default:
                    setShowSoftInputOnFocus(true);
                    // The same show task runs at once and again 500 ms later, giving the keyboard
                    // a second attempt.
                    post(new SoftKeyboardRunnable(this, 0));
                    postDelayed(new SoftKeyboardRunnable(this, 0), 500);
                    break;

                // In mode 1 only numeric inputs keep the keyboard hidden; other inputs show it as
                // in the default case.
                case 1:
                    if ((getInputType() & InputType.TYPE_CLASS_NUMBER) != InputType.TYPE_CLASS_NUMBER) {
                        setShowSoftInputOnFocus(true);
                        post(new SoftKeyboardRunnable(this, 0));
                        postDelayed(new SoftKeyboardRunnable(this, 0), 500);
                    } else {
                        hideSoftInput(false);
                    }
                    break;

                case 2:
                    hideSoftInput(false);
            }
        }
    }

    public void performSearch() {
        showSoftInputIfNeeded();
    }

    public void hideSoftInput(boolean clearFocus) {
        // Hiding waits 50 ms, but setShowSoftInputOnFocus(false) applies immediately, so a refocus
        // in the meantime does not reopen the keyboard.
        postDelayed(new SoftKeyboardRunnable(this, 1), 50);
        setShowSoftInputOnFocus(false);
        if (clearFocus) {
            clearFocus();
        }
    }


    @Override
    public void clearFocus() {
        // Requesting focus on the parent ViewGroup takes focus off this field; super.clearFocus
        // runs only when the parent is not a ViewGroup.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).requestFocus();
        } else {
            super.clearFocus();
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Disabled fields never run the keyboard logic on focus.
        if (isEnabled() && gainFocus) {
            showSoftInputIfNeeded();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Below API 30, releasing Back before the IME sees it clears focus; the event is still
        // passed on to super.
        if ((Build.VERSION.SDK_INT < 30) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
