/*
 * Maps a key's kind to a call on the listener stored in NumberPadView. Kind 0 clears and kind 9 is
 * backspace; the rest enter one string each. Kinds 1 to 8 enter the digits 2 to 9, kind 10 enters
 * "-", kind 11 enters ",", kind 12 enters "0", and any other kind enters "1". If the pad has no
 * listener set, a click does nothing.
 */
package app.model.tse;

import android.view.View;

import com.brideto.commonslib.view.NumberPadView;

public final class NumberPadClickListener implements View.OnClickListener {
    public final int kind;
    public final NumberPadView numberPad;

    public NumberPadClickListener(NumberPadView numberPad, int kind) {
        this.kind = kind;
        this.numberPad = numberPad;
    }

    @Override
    public final void onClick(View view) {
        // The listener is read at click time, so a listener set on the pad after this object was
        // created still receives the key; for example, kind 4 calls onDigitEntered("5").
        switch (this.kind) {
            case 0:
                NumberPadListener listener = numberPad.listener;
                if (listener != null) {
                    listener.onClear();
                }
                break;
            case 1:
                NumberPadListener listener2 = numberPad.listener;
                if (listener2 != null) {
                    listener2.onDigitEntered("2");
                }
                break;
            case 2:
                NumberPadListener listener3 = numberPad.listener;
                if (listener3 != null) {
                    listener3.onDigitEntered("3");
                }
                break;
            case 3:
                NumberPadListener listener4 = numberPad.listener;
                if (listener4 != null) {
                    listener4.onDigitEntered("4");
                }
                break;
            case 4:
                NumberPadListener listener5 = numberPad.listener;
                if (listener5 != null) {
                    listener5.onDigitEntered("5");
                }
                break;
            case 5:
                NumberPadListener listener6 = numberPad.listener;
                if (listener6 != null) {
                    listener6.onDigitEntered("6");
                }
                break;
            case 6:
                NumberPadListener listener7 = numberPad.listener;
                if (listener7 != null) {
                    listener7.onDigitEntered("7");
                }
                break;
            case 7:
                NumberPadListener listener8 = numberPad.listener;
                if (listener8 != null) {
                    listener8.onDigitEntered("8");
                }
                break;
            case 8:
                NumberPadListener listener9 = numberPad.listener;
                if (listener9 != null) {
                    listener9.onDigitEntered("9");
                }
                break;
            case 9:
                NumberPadListener listener10 = numberPad.listener;
                if (listener10 != null) {
                    listener10.onBackspace();
                }
                break;
            case 10:
                NumberPadListener listener11 = numberPad.listener;
                if (listener11 != null) {
                    listener11.onDigitEntered("-");
                }
                break;
            case 11:
                NumberPadListener listener12 = numberPad.listener;
                if (listener12 != null) {
                    listener12.onDigitEntered(",");
                }
                break;
            case 12:
                NumberPadListener listener13 = numberPad.listener;
                if (listener13 != null) {
                    listener13.onDigitEntered("0");
                }
                break;
            // The default covers every kind outside 0 to 12, so a key built with a kind such as
            // 13, or a negative one, enters "1".
            default:
                NumberPadListener listener14 = numberPad.listener;
                if (listener14 != null) {
                    listener14.onDigitEntered("1");
                }
                break;
        }

    }
}
