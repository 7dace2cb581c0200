package r3;

import android.os.Build;
import android.view.View;
import android.view.Window;

import app.dispatch2.MultiListener;

/**
 * A window's system bar controller (i), of the class that fits the device's API level.
 */
public final class a_2 {
    public final p2.l i;

    public a_2(Window window, View view) {
        MultiListener keyboardController = new MultiListener(view);
        if (Build.VERSION.SDK_INT >= 35) {
            i = new v0.k1_2(window, keyboardController);
        } else if (Build.VERSION.SDK_INT >= 30) {
            i = new v0.i1_2(window, keyboardController);
        } else if (Build.VERSION.SDK_INT >= 26) {
            i = new v0.h1_2(window, keyboardController);
        } else {
            i = new v0.g1_2(window, keyboardController);
        }
    }
}
