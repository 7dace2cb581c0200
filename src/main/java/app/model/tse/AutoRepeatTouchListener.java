/*
 * Gives a ButtonAutoRepeat auto-repeat: a touch-down fires its click listener once, then again
 * every 100 ms after a 400 ms pause until the touch ends. The same object is both the touch
 * handler and the Runnable it posts on the button's repeatHandler.
 */
package app.model.tse;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.brideto.commonslib.view.ButtonAutoRepeat;

public final class AutoRepeatTouchListener
        implements View.OnTouchListener, Runnable {
    public final ButtonAutoRepeat clickView;
    public final ButtonAutoRepeat button;

    public AutoRepeatTouchListener(ButtonAutoRepeat button, ButtonAutoRepeat clickView) {
        this.button = button;
        this.clickView = clickView;
    }

    @Override
    public final boolean onTouch(View link, MotionEvent motionEvent) {
        ButtonAutoRepeat button = this.button;
        Handler handler = button.repeatHandler;
        switch (motionEvent.getAction()) {
            case 0:
                if (button.autoRepeatClickListener != null) {
                    button.autoRepeatClickListener.onClick(this.clickView);
                }
                // Removing first keeps a second touch-down from starting a parallel repeat chain.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 400);
                break;
            case 1:
            // Up, cancel, outside and hover-exit all end the chain.
            case 3:
            case 4:
            case 10:
                handler.removeCallbacks(this);
                break;
        }
        // false lets the view still handle the touch itself, such as pressed state.
        return false;
    }

    @Override
    public final void run() {
        ButtonAutoRepeat button = this.button;
        if (button.autoRepeatClickListener != null) {
            button.autoRepeatClickListener.onClick(this.clickView);
        }
        // Reposts itself, so the chain runs until an ending action removes it.
        button.repeatHandler.postDelayed(this, 100);
    }
}
