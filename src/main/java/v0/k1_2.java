package v0;

import android.view.Window;

import app.dispatch2.MultiListener;

/**
 * System bar control from API 35 on; the insets controller works as from API 30.
 */
public class k1_2 extends i1_2 {

    public k1_2(Window window, MultiListener keyboardController) {
        super(window, keyboardController);
    }
}
