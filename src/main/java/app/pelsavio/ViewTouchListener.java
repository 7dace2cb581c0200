/*
 * Touch listener whose mode picks one of two behaviours for the wrapped view. Mode 0 hands every
 * event to PelsaVioDisplayView.handleTouch and always consumes it; any other mode treats the view
 * as a SelectionButtonWithLabel.
 */
package app.pelsavio;

import android.view.MotionEvent;
import android.view.View;

import app.helper.CashboxUtils;

import com.brideto.cashbox.view.pelsavio.PelsaVioDisplayView;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

public final class ViewTouchListener implements View.OnTouchListener {
    public final int mode;
    public final View view;


    public ViewTouchListener(final View view, final int mode) {
        this.mode = mode;
        this.view = view;
    }

    // mode 0 forwards to the customer overview; otherwise a touch on the help icon shows the help text
    @Override
    public final boolean onTouch(final View noView, final MotionEvent event) {
        switch (this.mode) {
            case 0:
                PelsaVioDisplayView.handleTouch((PelsaVioDisplayView) this.view, noView, event);
                return true;

            default: {
                final SelectionButtonWithLabel button = (SelectionButtonWithLabel) this.view;
                // Consumes only an ACTION_DOWN (action 0) whose truncated coordinates fall inside
                // the help icon's bounds while help text is non-empty; every other event returns
                // false so normal handling continues.
                if (button.helpText != null && button.helpText.length() > 0 && event.getAction() == 0 &&
                        button.helpIcon.getBounds().contains((int) event.getX(), (int) event.getY())) {
                    CashboxUtils.showHelpText(button.getContext(), button.helpText);
                    return true;
                }
                return false;
            }
        }
    }
}
